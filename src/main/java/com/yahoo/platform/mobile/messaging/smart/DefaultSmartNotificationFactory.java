/*
 * Passes a notification through an ordered list of processors and hands the first trigger info
 * whose type is not UNKNOWN to the callback. If no processor recognizes it, the callback gets a
 * fresh UNKNOWN trigger info instead. The callback runs once per call, on the caller's thread. The
 * time-based processor is the only one registered.
 */
package com.yahoo.platform.mobile.messaging.smart;

import java.util.ArrayList;
import java.util.List;

/**
 * Default smart notification factory
 */
class DefaultSmartNotificationFactory implements YISmartNotificationFactory {
    private List<YISmartNotificationProcessor> mSmartNotificationProcessors = new ArrayList<YISmartNotificationProcessor>();

    public DefaultSmartNotificationFactory() {
        mSmartNotificationProcessors.add(new TimeBasedSmartNotificationProcessor());
    }

    @Override
    public void processNotification(YSmartNotification smartNotification,
                       YISmartNotificationFactory.IProcessNotificationResult resultCallback) {
        // List order is priority order: the loop returns after the first processor that yields a
        // known trigger type, so later processors never see that notification.
        for (YISmartNotificationProcessor processor : mSmartNotificationProcessors) {
            YSmartNotification.YSmartNotificationTriggerInfo triggerInfo = processor.process(smartNotification);
            if (triggerInfo.getTriggerType() != YSmartNotification.TriggerType.UNKNOWN) {
                resultCallback.onProcessSmartNotification(smartNotification, triggerInfo);
                return;
            }
        }
        YSmartNotification.YSmartNotificationTriggerInfo unknownTriggerInfo =
                new YSmartNotification.YSmartNotificationTriggerInfo(YSmartNotification.TriggerType.UNKNOWN);
        resultCallback.onProcessSmartNotification(smartNotification, unknownTriggerInfo);
    }
}
