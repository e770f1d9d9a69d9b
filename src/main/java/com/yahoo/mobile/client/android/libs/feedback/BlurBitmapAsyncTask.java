/*
 * Blurs a bitmap with the imported BitmapFactory, using the fixed argument 20, on a background
 * thread, then hands the result to the listener on the main thread; with a null listener the
 * result is dropped.
 */
package com.yahoo.mobile.client.android.libs.feedback;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.yahoo.mobile.client.android.ymagine.BitmapFactory;

class BlurBitmapAsyncTask extends AsyncTask<Void, Void, Bitmap> {
    private Bitmap mBitmap;
    private OnScreenshotBlurredListener mListener;

    public BlurBitmapAsyncTask(Bitmap bitmap, OnScreenshotBlurredListener listener) {
        mBitmap = bitmap;
        mListener = listener;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        return BitmapFactory.blur(mBitmap, 20);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        if (mListener != null) {
            mListener.onScreenshotBlurred(bitmap);
        }

    }
}
