package com.yahoo.platform.mobile.messaging.smart;

/**
 * Smart notification factory interface. Implement this interface to apply a custom smart notification factory.
 */
public interface YISmartNotificationFactory {
    /** process smart notification result callback interface */
    public interface IProcessNotificationResult {
        /** when a smart notification is processed, onProcessSmartNotification callback will be called
         * @param smartNotification notification that has been processed by the factory
         * @param triggerInfo trigger info setup by the factory
         */
        void onProcessSmartNotification(YSmartNotification smartNotification,
                                        YSmartNotification.YSmartNotificationTriggerInfo triggerInfo);
    }

    /** process smart notification
     * @param smartNotification notification that should be processed
     * @param callback callback when notifications are processed and trigger info was set
     */
    void processNotification(YSmartNotification smartNotification,
                             IProcessNotificationResult callback);
}
