package com.yahoo.platform.mobile.messaging.smart;

/**
 * Application hook interface: lets the application forward or discard each smart notification
 * before it is processed, and post it itself or leave the posting to the SDK once it triggers.
 */
public interface YIApplicationHook {

    /** Result callback of {@link #preHandleNotification}. */
    public interface IPreHandleNotificationResult {
        /** What the application decided for a notification. */
        public static enum PreHandleResult {
            /** process the notification and schedule it */
            RESULT_FORWARD,
            /** drop the notification */
            RESULT_DISCARD
        }

        /**
         * @param notification the notification that was pre-handled
         * @param result RESULT_FORWARD to go on with it, anything else drops it
         */
        void onPreHandle(YSmartNotification notification, PreHandleResult result);
    }

    /** Result callback of {@link #postNotification}. */
    public interface IPostNotificationResult {
        /**
         * @param notification the notification that triggered
         * @param sdkPost true to let the SDK post it to the tray, false when the application did
         */
        void onPostResult(YSmartNotification notification, boolean sdkPost);
    }

    /**
     * Called when a smart notification arrives; the hook answers through resultCallback.
     */
    void preHandleNotification(YSmartNotification notification, IPreHandleNotificationResult resultCallback);

    /**
     * Called when a smart notification triggers; the hook answers through resultCallback.
     */
    void postNotification(YSmartNotification notification, IPostNotificationResult resultCallback);
}
