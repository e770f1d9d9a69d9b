/*
 * Relays log messages to a separate tracker through YSNSnoopyTrackerUtils, reached only by
 * reflection. initTracker must run first: it loads the helper and sets the helper's static
 * activation flag only when the tracker app is installed and its signatures check out.
 * sendToTracker then checks that flag and whether the tracker service runs before passing on a
 * flattened, timestamped message.
 */
package com.yahoo.mobile.client.android.snoopy.tracker;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Forwards events to the tracker app through YSNSnoopyTrackerUtils, accessed by reflection.
 */
public class YSNSnoopyTracker {

    /**
     * Parameter types for helper methods taking a single Context; also reused as the second type
     * in mEventParam.
     */
    private Class<?>[] mContextParam;
    private Class<?>[] mEventParam;
    private Class<?> mTrackerUtilsClass;
    private Object mTrackerUtilsInstance;
    private Field mTrackerActivateField;
    private static final Object ysnLock = new Object();

    /**
     * Volatile so the double-checked lock in getInstance never hands out a partly built object.
     */
    private volatile static YSNSnoopyTracker instance = null;
    private Context appContext = null;


    public static YSNSnoopyTracker getInstance() {
        if (instance == null) {
            synchronized(ysnLock) {
                if (instance == null) {
                    instance = new YSNSnoopyTracker();
                }
            }
        }
        return instance;
    }

    public void initTracker(Context context) {
        // Kept as passed, not converted to the application context, and used for every later
        // tracker call.
        appContext = context;
        try {
            mContextParam = new Class[1];
            mContextParam[0] = Context.class;

            mTrackerUtilsClass = Class.forName("com.yahoo.mobile.client.android.snoopy.tracker.YSNSnoopyTrackerUtils");
            if (mTrackerUtilsClass != null) {
                mTrackerUtilsInstance = mTrackerUtilsClass.newInstance();
                Method method = mTrackerUtilsClass.getDeclaredMethod("trackerAppInstalled", mContextParam);
                Object t = method.invoke(mTrackerUtilsInstance, context);
                if (t != null && (boolean)t == true) {
                    method = mTrackerUtilsClass.getDeclaredMethod("checkSignatures", mContextParam);
                    t = method.invoke(mTrackerUtilsInstance, context);
                    if (t != null && (boolean) t == true) {
                        mTrackerActivateField = mTrackerUtilsClass.getDeclaredField("mTrackerActivate");
                        mTrackerActivateField.setAccessible(true);
                        // mTrackerActivate is static, so Field.set ignores the object argument and
                        // sets the flag on the class itself.
                        mTrackerActivateField.set((mTrackerActivateField.get(mTrackerUtilsInstance)),true);
                    }
                }
            }
        } catch (Exception ignore){
            // Any reflection failure, such as a method that cannot be found, clears the class,
            // which turns every later sendToTracker call into a no-op.
            mTrackerUtilsClass = null;
        }
    }

    /**
     * Synchronized so calls run one at a time; the flag is re-read on each call, so a change after
     * initTracker takes effect at once. All exceptions are swallowed.
     */
    public synchronized void sendToTracker(String message) {
        try {
            boolean result = false;
            Object o = null;
            if  (mTrackerUtilsClass != null) {
                mTrackerActivateField = mTrackerUtilsClass.getDeclaredField("mTrackerActivate");
                if  (mTrackerActivateField != null) {
                    mTrackerActivateField.setAccessible(true);
                    o = mTrackerActivateField.get(mTrackerUtilsInstance);
                }
                if  (o != null) {
                    result = (boolean)o;
                }
                 if  (result == true) {
                     Method method = mTrackerUtilsClass.getDeclaredMethod("isTrackerServiceRunning", mContextParam);
                     Object t = method.invoke(mTrackerUtilsInstance, appContext);
                     if (t != null && (boolean) t == true) {
                         mEventParam = new Class[2];
                         mEventParam[0] = String.class;
                         mEventParam[1] = mContextParam[0];
                         method = mTrackerUtilsClass.getDeclaredMethod("sendToTracker", mEventParam);
                         String formattedMsg = formatString(message);
                         method.invoke(mTrackerUtilsInstance ,formattedMsg, appContext);
                     }
                 }
            }
        } catch (Exception ignore){
            //ignore
        }
    }

    /**
     * Prefixes the epoch millis, then strips quotes and braces and turns commas into spaces:
     * {"a":1,"b":"x"} at 1000 becomes "[1000] a:1 b:x " with a trailing space left by the closing
     * brace.
     */
    private String formatString(String msg) {
        long currTime = System.currentTimeMillis();
        String currTimeString = "["+String.valueOf(currTime)+"] ";
        msg = currTimeString + msg;
        msg = msg.replace("\"", "");
        msg = msg.replace(",", " ");
        msg = msg.replace("}", " ");
        msg = msg.replace("{", "");
        return msg;
    }
}
