package com.yahoo.platform.mobile.messaging.smart;

/**
 * Smart notification processor interface: works out when a notification triggers. Implement it to
 * add a processor to a smart notification factory.
 */
public interface YISmartNotificationProcessor {
    /**
     * @param smartNotification the notification to process
     * @return its trigger info, never null: a trigger of type UNKNOWN when this processor does not
     *         handle the notification
     */
    YSmartNotification.YSmartNotificationTriggerInfo process(YSmartNotification smartNotification);
}
