package com.yahoo.mobile.client.share.account;

import android.graphics.Bitmap;

/**
 * Callbacks of an avatar change: started, done with the new picture, or cancelled.
 */
public interface IAvatarChangeListener {

    void onUpdateAvatarDone(Bitmap avatar);

    void onUpdateAvatarCancelled();

    /**
     * A change begun here ends with either Done or Cancelled.
     */
    void onUpdateAvatarStarted();
}
