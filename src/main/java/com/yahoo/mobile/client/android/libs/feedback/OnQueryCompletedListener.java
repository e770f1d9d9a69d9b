package com.yahoo.mobile.client.android.libs.feedback;

/**
 * Told, on the main thread, the user name that {@link BackgroundQueryProvider} read from the
 * dogfood app store's provider (null when there is none).
 */
public interface OnQueryCompletedListener {

    /**
     * Runs on the main thread, so keep the work short; a null name is a normal result.
     */
    void onQueryTaskCompleted(String username);
}
