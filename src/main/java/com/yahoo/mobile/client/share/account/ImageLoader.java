package com.yahoo.mobile.client.share.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.yahoo.mobile.client.share.util.Util;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * ImageLoader used to download an image from the given url.
 */
public class ImageLoader {

    private static String TAG = "ImageLoader";
    private OkHttpClient mClient;

    /**
     * ImageLoader constructor which initialize the OkHttpClient instance
     *
     * @param context the Activity from which the loader is instantiated.
     */
    public ImageLoader(Context context) {
        mClient = getHttpClient(context);
    }

    /**
     * Load the image from the url and setting up the call in the given loader Listener.
     *
     * @param url of the image
     * @param loaderListener loaderListener will be get the callback once the image download complete or if its failure.
     */
    public void loadImage(final String url, final IAccountImageLoaderListener loaderListener) {
        // The check happens before the URL is examined, so a null listener fails even for an empty
        // URL.
        if (loaderListener == null) {
            throw new NullPointerException("IAccountImageLoaderListener should not be null");
        }

        // With an empty or null URL nothing is requested and the listener is never called, unlike
        // the failure paths, which deliver null.
        if (!Util.isEmpty(url)) {
            Request request = new Request.Builder().url(url).build();
            // The callback runs on an OkHttp worker thread. Every branch posts back to the main
            // thread, so listeners never run on the network thread.
            mClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    postOnMainThread(null, loaderListener);
                    Log.e(TAG, "Image load failed");
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (response != null) {
                        if (response.isSuccessful()) {
                            try {
                                // decodeStream returns null for data it cannot decode, so a
                                // successful response can still deliver a null bitmap.
                                Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                                postOnMainThread(bitmap, loaderListener);
                            } catch (Exception e) {
                                postOnMainThread(null, loaderListener);
                                Log.e(TAG, e.getMessage());
                            } finally {
                                // The body is closed on every success path so the connection is
                                // released, including when decoding throws.
                                response.body().close();
                            }
                        } else {
                            response.body().close();
                            postOnMainThread(null, loaderListener);
                            Log.e(TAG, "Image load failed");
                        }
                    } else {
                        postOnMainThread(null, loaderListener);
                        Log.e(TAG, "Failed to get network response");
                    }
                }
            });
        }
    }

    /**
     * Post the bitmap into the MainThread from the background thread.
     * @param bitmap to post into the Main thread
     * @param loaderListener will be invoked in the MainThread once its posted.
     */
    protected void postOnMainThread(final Bitmap bitmap, final IAccountImageLoaderListener loaderListener) {
        // A new Handler on the main looper makes complete() run on the UI thread regardless of
        // which thread calls this.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loaderListener.complete(bitmap);
            }
        });
    }

    /**
     * Download the image from the url and load into the given ImageView.
     * @param url of the image
     * @param imageView to place the downloaded image.
     */
    public void loadImageIntoView(final String url, final ImageView imageView) {
        if (imageView == null) {
            throw new NullPointerException("ImageView should not be null");
        }

        loadImage(url, new IAccountImageLoaderListener() {
            @Override
            public void complete (Bitmap bitmap){
                // A null bitmap leaves the view's current image untouched.
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        });
    }

    /**
     * Get the OkHttpClient with default setting up to download the image.
     * @param context the Activity from which the loader is instantiated.
     * @return OkHttpClient
     */
    protected OkHttpClient getHttpClient(Context context) {
        return ((AccountManager) AccountManager.getInstance(context)).getAccountHttpClient();
    }
}
