package com.yahoo.mobile.client.share.account;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * AccountManager callback manager, which handles registration and broadcast.
 */

public class CallbackManager {

    /**
     * Only weak references are held, so a registered callback does not keep its owner alive;
     * entries that have been collected are pruned in notify.
     */
    private List<WeakReference<Callback>> mCallbacks = new ArrayList<WeakReference<Callback>>();

    private Iterator<WeakReference<Callback>> mIterator;

    /**
     * Keeps a callback runnable.
     */
    private static class MyRunnable implements Runnable {
        final Callback mCallback;
        final int mEvent;

        MyRunnable(Callback pCallback, int pEvent) {
            mCallback = pCallback;
            mEvent = pEvent;
        }

        @Override
        public void run() {
            mCallback.onCallback(mEvent);
        }
    }

    /**
     * Registers a new callback.
     * @param pCallback Callback object
     */
    void registerCallback(Callback pCallback) {
        // Null is rejected at once, since a null entry could never be matched or notified.
        if (pCallback == null) {
            throw new NullPointerException("callback == null");
        }

        synchronized (mCallbacks) {
            // A callback already present, compared by equals, is not added twice.
            for (WeakReference<Callback> myCallback : mCallbacks) {
                if (myCallback.get() != null && myCallback.get().equals(pCallback)) {
                    return;
                }
            }
            mCallbacks.add(new WeakReference<Callback>(pCallback));
        }
    }

    /**
     * Unregisters a callback.
     * @param pCallback Callback object
     */
    void unregisterCallback(Callback pCallback) {

        synchronized (mCallbacks) {
            for (WeakReference<Callback> myCallback : mCallbacks) {
                if (myCallback.get() != null && myCallback.get().equals(pCallback)) {
                    // Removing inside the for-each is only safe because the loop breaks right
                    // after.
                    mCallbacks.remove(myCallback);
                    break;
                }
            }

        }
    }

    /**
     * Sends out notification to all callback handlers through the handlers' thread.
     * @param pEvent Self defined event id
     */
    public void notify(int pEvent) {
        // The lock is held while handlers are called directly, so a callback that registers or
        // unregisters from another thread waits until notify ends.
        synchronized (mCallbacks) {
            mIterator = new ArrayList<WeakReference<Callback>>(mCallbacks).iterator();
            while (mIterator.hasNext()) {
                WeakReference<Callback> myCallbackRef = mIterator.next();

                // Callback object has been collected by GC. Remove it.
                if (myCallbackRef.get() == null) {
                    mCallbacks.remove(myCallbackRef);
                } else {

                    notify(myCallbackRef.get(), pEvent);
                }
            }
        }
    }

    /**
     * Calls callback.onCallback(..) through the Handler instance. If there is no handler, calls
     * the callback directly.
     * @param pCallback
     * @param pEvent
     */
    private void notify(Callback pCallback, int pEvent) {
        if (pCallback.getHandler() != null) {
            pCallback.getHandler().post(new MyRunnable(pCallback, pEvent));
        } else {
            pCallback.onCallback(pEvent);
        }
    }

    /**
     * Package private default constructor.
     */
    CallbackManager() {

    }

}
