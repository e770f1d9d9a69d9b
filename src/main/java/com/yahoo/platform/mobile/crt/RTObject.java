package com.yahoo.platform.mobile.crt;

import com.yahoo.platform.mobile.crt.dispatch.RTDispatcher;
import com.yahoo.platform.mobile.crt.dispatch.RTTask;

/**
 * Base of the objects whose work runs off the caller's thread: each object owns one {@link RTDomain},
 * so the tasks it hands to {@link #asyncExecute(RTTask)} run one after another, in order, on the
 * shared {@link RTDispatcher}, and never concurrently with each other.
 */
public class RTObject {

    /** One dispatcher for every object of the process, made on first use. */
    private static RTDispatcher sDispatcher;

    /**
     * The class name and identity hash are for readability only, since domains are compared by
     * identity. Each instance still gets its own queue.
     */
    private final RTDomain mDomain = new RTDomain(getClass().getName() + "@"
            + Integer.toHexString(System.identityHashCode(this)));

    /**
     * Queues the task on this object's domain; it runs later on a dispatcher thread.
     */
    protected void asyncExecute(RTTask task) {
        getDispatcher().dispatch(mDomain, task);
    }

    /**
     * Queues the task on this object's domain after delayMillis milliseconds.
     */
    protected void asyncExecuteDelay(RTTask task, long delayMillis) {
        getDispatcher().dispatchDelayed(mDomain, task, delayMillis);
    }

    private static synchronized RTDispatcher getDispatcher() {
        // Synchronized, so concurrent first uses create only one dispatcher.
        if (sDispatcher == null) {
            sDispatcher = new RTDispatcher();
        }
        return sDispatcher;
    }
}
