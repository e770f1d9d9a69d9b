package com.yahoo.mobile.client.share.crashmanager;

import com.yahoo.mobile.client.share.logging.Log;

import org.acra.log.ACRALog;

/**
 * Adapter to ACRA Logging for the Yahoo logger.
 *
 */
public final class YACRALog implements ACRALog {

    @Override
    public int v(String tag, String msg) {
        // ACRA's return value is ignored here, so every method returns 0.
        Log.v(tag, msg);
        return 0;
    }

    @Override
    public int v(String tag, String msg, Throwable tr) {
        // share.logging.Log has no verbose call with a Throwable, so the trace is appended here.
        Log.v(tag, msg + "\n" + getStackTraceString(tr));
        return 0;
    }

    @Override
    public int d(String tag, String msg) {
        Log.d(tag, msg);
        return 0;
    }

    @Override
    public int d(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
        return 0;
    }

    @Override
    public int i(String tag, String msg) {
        Log.i(tag, msg);
        return 0;
    }

    @Override
    public int i(String tag, String msg, Throwable tr) {
        // share.logging.Log has no info call with a Throwable, so the trace is appended here.
        Log.i(tag, msg + "\n" + getStackTraceString(tr));
        return 0;
    }

    @Override
    public int w(String tag, String msg) {
        Log.w(tag, msg);
        return 0;
    }

    @Override
    public int w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
        return 0;
    }

    @Override
    public int w(String tag, Throwable tr) {
        Log.w(tag, getStackTraceString(tr));
        return 0;
    }

    @Override
    public int e(String tag, String msg) {
        Log.e(tag, msg);
        return 0;
    }

    @Override
    public int e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
        return 0;
    }

    @Override
    public String getStackTraceString(Throwable tr) {
        return android.util.Log.getStackTraceString(tr);
    }
}
