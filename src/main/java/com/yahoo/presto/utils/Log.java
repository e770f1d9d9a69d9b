/*
 * Thin pass-throughs to android.util.Log at five levels. Each forwards the tag and any throwable
 * unchanged and passes the message through String.valueOf first.
 */
package com.yahoo.presto.utils;

/**
 * The app's log: android.util.Log, taking a null message (callers log e.getMessage()).
 */
public final class Log {

    private Log() {
    }

    public static void v(String tag, String msg) {
        // A String argument selects String.valueOf(Object), which turns null into the text "null"
        // and leaves any other message as it is.
        android.util.Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    /**
     * The throwable is handed over as is, so its stack trace is logged after the message.
     */
    public static void d(String tag, String msg, Throwable tr) {
        android.util.Log.d(tag, String.valueOf(msg), tr);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, String.valueOf(msg), tr);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, String.valueOf(msg), tr);
    }
}
