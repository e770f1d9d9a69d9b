package com.yahoo.mobile.client.share.account;

import android.graphics.Bitmap;

/**
 * Image load callback interface, called on the main thread.
 */
public interface IAccountImageLoaderListener {

    /** The loaded image, or null if it could not be loaded */
    void complete(Bitmap bitmap);
}
