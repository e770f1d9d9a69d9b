package com.yahoo.platform.mobile.crt;

/**
 * A group of dispatched tasks: the dispatcher leaves the group once for every grouped task that has
 * run.
 */
public class RTGroup {

    private int mLeft;

    /**
     * Called by the dispatcher after a task of this group has run.
     */
    public synchronized void leave() {
        // notifyAll needs the monitor held, hence synchronized; it wakes every thread waiting on
        // this group.
        mLeft++;
        notifyAll();
    }
}
