package com.yahoo.mobile.client.share.account;

import android.os.Handler;

/**
 * AccountManager callback object.
 */
public abstract class Callback {

    private final Handler mHandler;

    /**
     * Creates Callback instance with the Handler instance.
     * @param pHandler Thread handler
     */
    public Callback(Handler pHandler) {
        // When a handler is given, callbacks are posted to its thread.
        mHandler = pHandler;
    }

    public Callback()  {
        // With no handler, callbacks run directly on the thread that calls notify.
        mHandler=null;

    }


    /**
     * Get the Handler instance.
     * @return Thread handler
     */
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Override to receive callback notifications.
     * @param pEventId Self defined event id
     */
    protected abstract void onCallback(int pEventId);

}
