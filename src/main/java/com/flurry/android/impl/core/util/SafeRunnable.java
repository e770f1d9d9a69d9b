package com.flurry.android.impl.core.util;

import android.util.Log;

import com.flurry.android.impl.core.log.Flog;

/**
 * A Runnable whose failures are logged instead of escaping, so a failing task cannot bring down
 * the thread that runs it.
 */
public abstract class SafeRunnable implements Runnable {
    private static final String kLogTag = SafeRunnable.class.getSimpleName();

    /**
     * Final, so a subclass cannot bypass the catch.
     */
    @Override
    public final void run() {
        try {
            safeRun();
        } catch (Throwable t) {
            Flog.p(Log.ERROR, kLogTag, "Task failed", t);
        }
    }

    /**
     * The work of the task; anything it throws is caught and logged by run().
     */
    public abstract void safeRun();
}
