/*
 * Hooks the feedback flow into every activity's lifecycle: on resume an activity is attached to
 * the FeedbackManager singleton and, if shaking is enabled, an accelerometer listener is
 * registered; on pause both are undone. The constructor reads the options map into local flags and
 * manager settings. onActivityCreated must run before a resume for the sensor manager to exist,
 * since registration is skipped while it is null. A detected shake starts UserFeedbackActivity as
 * a new task, once per resume.
 */
package com.yahoo.mobile.client.android.libs.feedback;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;

import com.yahoo.mobile.client.share.logging.Log;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class FeedbackActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private final static String LOG_TAG = FeedbackActivityLifecycleCallbacks.class.getSimpleName();
    /**
     * These defaults hold when options is null or a key is missing or not a Boolean.
     */
    private boolean mShowFloatingActionButton = true;
    private boolean mEnableShakeNBake = true;
    private boolean mEnableScreenshot = false;
    private boolean mIncludeLogs = false;
    private String mAppId;
    /**
     * Shake detector state: mAccel is a decaying sum of changes in acceleration magnitude, while
     * mAccelCurrent and mAccelLast are the two latest magnitudes.
     */
    private float mAccel;
    private float mAccelCurrent;
    private float mAccelLast;
    private Context mContext;
    private SensorManager mSensorManager;
    private FeedbackManager mFeedbackManager;
    /**
     * Shakes above the threshold since the last resume; only the first one launches the feedback
     * screen.
     */
    private int mNewShakeCounter;

    // Shake threshold for the smoothed change in acceleration magnitude.
    private static final float ACCELERATION_THRESHOLD = 16.0f;

    /**
     * A null context or key only logs and leaves every field at its default, with no manager
     * fetched.
     */
    public FeedbackActivityLifecycleCallbacks(Context context, String flurryKey, Map<String, Object> options) {
        if (context == null) {
            Log.e(LOG_TAG, "context in FeedbackActivityLifecycleCallbacks is null");
        } else if (flurryKey == null) {
            Log.e(LOG_TAG, "flurryKey in FeedbackActivityLifecycleCallbacks is null");
        } else {
            mAppId = flurryKey;
            mContext = context.getApplicationContext();
            mFeedbackManager = FeedbackManager.getInstance();

            if (options != null) {
                if (options.get("ShowFloatingActionButton") != null && options.get("ShowFloatingActionButton") instanceof Boolean)
                    mShowFloatingActionButton = (Boolean) options.get("ShowFloatingActionButton");
                if (options.get("EnableShakeNBake") != null && options.get("EnableShakeNBake") instanceof Boolean)
                    mEnableShakeNBake = (Boolean) options.get("EnableShakeNBake");
                // Dogfood and screenshot settings are reset to false on the manager when their key
                // is absent, whereas IncludeLogs is pushed only when given.
                if (options.get("DogfoodVersion") != null && options.get("DogfoodVersion") instanceof Boolean) {
                    mFeedbackManager.setIsDogfood((Boolean) options.get("DogfoodVersion"));
                } else {
                    mFeedbackManager.setIsDogfood(false);
                }
                if (options.get("EnableScreenshot") != null && options.get("EnableScreenshot") instanceof Boolean) {
                    mEnableScreenshot = (Boolean) options.get("EnableScreenshot");
                } else {
                    mEnableScreenshot = false;
                }
                mFeedbackManager.setEnableScreenshot(mEnableScreenshot);
                if (options.get("IncludeLogs") != null && options.get("IncludeLogs") instanceof Boolean) {
                    mIncludeLogs = (Boolean) options.get("IncludeLogs");
                    mFeedbackManager.setIncludeLogs(mIncludeLogs);
                }

                // Outside dogfood mode a UserList wins over a single UserId, which is wrapped into
                // a one-element list; in dogfood mode both are ignored.
                if (!mFeedbackManager.isDogfood()) {
                    Object userList = options.get("UserList");
                    Object userId = options.get("UserId");
                    if (userList != null && userList instanceof List) {
                        mFeedbackManager.setUserList((List<String>) userList);
                    } else if (userId != null && userId instanceof String) {
                        mFeedbackManager.setUserList(Arrays.asList((String)userId));
                    }
                }

                // A missing or non-list ProductSpecificTags clears the manager's tags with null.
                Object specifiedTagList = options.get("ProductSpecificTags");
                if (specifiedTagList != null && specifiedTagList instanceof List) {
                    mFeedbackManager.setTagList((List<String>) specifiedTagList);
                } else {
                    mFeedbackManager.setTagList(null);
                }
            }


        }
    }

    public FeedbackActivityLifecycleCallbacks(Context context, String flurryKey) {
        this (context, flurryKey, null);
    }

    public void initFeedbackSDK(Activity activity, boolean showUI, boolean enableShakeNBake) {
        if (activity == null) {
            Log.e(LOG_TAG, "activity in initFeedbackSDK = " + activity);
        } else if (!activity.getLocalClassName().equalsIgnoreCase(Constants.FEEDBACK_SDK_ACTIVITY)) {
            // Resetting here lets one new shake per resumed activity start the feedback screen.
            mNewShakeCounter = 0;
            FeedbackManager.getInstance().attachActivity(activity, showUI, mAppId);

            // Listen for shakes
            if (enableShakeNBake && mSensorManager != null) {
                mSensorManager.registerListener(
                        listener,
                        mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    public void exitFeedbackSDK(Activity activity) {
        if (activity == null) {
            Log.e(LOG_TAG, "activity in exitFeedbackSDK = " + activity);
        } else if (!activity.getLocalClassName().equalsIgnoreCase(Constants.FEEDBACK_SDK_ACTIVITY)) {
            mFeedbackManager.detachActivity(activity);

            // Uses the field rather than a parameter; onActivityResumed passes this same field to
            // initFeedbackSDK, so register and unregister stay paired.
            if (mEnableShakeNBake && mSensorManager != null) {
                mSensorManager.unregisterListener(listener);
            }

        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Motion sensor initialization.
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

        // Make sure that motion sensor is available on this device.
        if (mSensorManager == null) {
            Log.e(LOG_TAG, "Sensor service is not supported or not available on this device!");
        }

        mAccel = 0.00f;
        // Both magnitudes start at gravity so a phone lying still gives a delta near zero instead
        // of a false shake.
        mAccelCurrent = SensorManager.GRAVITY_EARTH;
        mAccelLast = SensorManager.GRAVITY_EARTH;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        initFeedbackSDK(activity, mShowFloatingActionButton, mEnableShakeNBake);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        exitFeedbackSDK(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    private final SensorEventListener listener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            mAccelLast = mAccelCurrent;
            mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
            float delta = mAccelCurrent - mAccelLast;
            // Each reading decays the old value by 0.9 and adds the change: from rest at gravity,
            // a magnitude of 30 gives 0 + 20.19, above 16, so it counts; a second 30 gives delta 0
            // and 18.17, still above, raising the counter to 2 without a launch.
            mAccel = mAccel * 0.9f + delta;

            // If the acceleration force is above a certain
            // threshold, launch an intent to take
            // the user to our feedback activity.
            if (mAccel > ACCELERATION_THRESHOLD) {
                mNewShakeCounter++;
                // Even with a debounce, the listener may behave odd. Start an
                // intent to attach to the feedback sdk only once.
                if (mNewShakeCounter == 1) {
                    try {

                        Intent in = new Intent(mContext, UserFeedbackActivity.class);
                        // From a non Activity context we require the FLAG_ACTIVITY_NEW_TASK flag
                        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // A failure to start the activity is caught and logged, so it does not
                        // escape the sensor callback.
                        mContext.startActivity(in);

                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Failed to send Broadcast: " + e);
                    }
                }

            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

}
