package com.yahoo.mobile.client.android.libs.feedback;

import android.graphics.Bitmap;

/**
 * Told, on the main thread, the blurred copy of the screenshot that {@link BlurBitmapAsyncTask}
 * made (null when there was nothing to blur).
 */
public interface OnScreenshotBlurredListener {

    /**
     * A null argument is an expected outcome; check for it before drawing.
     */
    void onScreenshotBlurred(Bitmap blurredBitmap);
}
