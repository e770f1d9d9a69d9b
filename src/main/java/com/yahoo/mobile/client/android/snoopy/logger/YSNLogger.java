/*
 * Sends info-level messages to the shared logging class, all under one fixed tag.
 */
package com.yahoo.mobile.client.android.snoopy.logger;

import com.yahoo.mobile.client.share.logging.Log;

/**
 * Snoopy's own log lines.
 */
public final class YSNLogger {

    private YSNLogger() {
    }

    public static void logInfo(String message) {
        Log.i("$NPY", message);
    }
}
