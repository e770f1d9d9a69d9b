package com.flurry.android.impl.core.log;

import android.util.Log;

/**
 * Log helper for the Flurry code; writes through android.util.Log.
 */
public final class Flog {

    private Flog() {
    }

    /**
     * @param priority one of the android.util.Log priorities, e.g. Log.WARN
     */
    public static void p(int priority, String tag, String msg) {
        // Log.println writes without checking isLoggable; callers decide whether to log.
        Log.println(priority, tag, msg);
    }

    /**
     * Logs the message followed by the throwable's stack trace.
     */
    public static void p(int priority, String tag, String msg, Throwable t) {
        // Message and trace go in one call, so they form one log entry.
        Log.println(priority, tag, msg + '\n' + Log.getStackTraceString(t));
    }
}
