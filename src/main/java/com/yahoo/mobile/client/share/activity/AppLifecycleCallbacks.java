package com.yahoo.mobile.client.share.activity;

import android.app.Activity;

/**
 * Whole-app lifecycle events, as seen by AppLifecycleDetector.
 */
public interface AppLifecycleCallbacks {

    /** The first activity of the app was started */
    void onApplicationForeground(Activity activity);

    /** The last started activity of the app was stopped */
    void onApplicationBackground(Activity activity);

    /** An activity of the app was stopped */
    void onActivityStopped(Activity activity);
}
