package com.yahoo.mobile.client.share.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started activities: going from none to one is the app coming to the
 * foreground, from one to none its going to the background.
 */
public class AppLifecycleDetector implements Application.ActivityLifecycleCallbacks {

    private final AppLifecycleCallbacks mCallbacks;
    private int mStarted;

    public AppLifecycleDetector(AppLifecycleCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (mStarted++ == 0) {
            mCallbacks.onApplicationForeground(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mCallbacks.onActivityStopped(activity);
        // A stop without a seen start (registered while an activity was running) is not counted.
        if (mStarted > 0 && --mStarted == 0) {
            mCallbacks.onApplicationBackground(activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
