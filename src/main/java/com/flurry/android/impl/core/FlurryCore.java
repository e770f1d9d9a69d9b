package com.flurry.android.impl.core;

import android.os.Handler;
import android.os.HandlerThread;

import com.flurry.android.impl.core.util.SafeRunnable;

/**
 * Owns the background thread the Flurry code runs its tasks on.
 */
public final class FlurryCore {
    /**
     * Guarded by the class lock through the synchronized getInstance.
     */
    private static FlurryCore sInstance;

    private final Handler fBackgroundHandler;

    /**
     * @return the singleton, created with its background thread on first use
     */
    public static synchronized FlurryCore getInstance() {
        if (sInstance == null) {
            sInstance = new FlurryCore();
        }
        return sInstance;
    }

    private FlurryCore() {
        // The thread must be started before getLooper; this class never stops it.
        HandlerThread backgroundThread = new HandlerThread("FlurryAgent");
        backgroundThread.start();
        fBackgroundHandler = new Handler(backgroundThread.getLooper());
    }

    /**
     * Queues the task on the background thread; tasks run one at a time in the order posted.
     */
    public void postOnBackgroundHandler(SafeRunnable runnable) {
        // Null is ignored rather than passed to Handler.post.
        if (runnable != null) {
            fBackgroundHandler.post(runnable);
        }
    }
}
