/*
 * Models one stored smart notification, pairing its storage-assigned ID with the raw JSON payload,
 * plus trigger info saying when it should fire. A trigger is either a wall-clock time, which fixes
 * the type to TIME, or a bare type with no time.
 */
package com.yahoo.platform.mobile.messaging.smart;

import org.json.JSONObject;

public class YSmartNotification {
    private final long notificationID;
    private final JSONObject jsonPayload;

    /* package */
    YSmartNotification(long notificationID, JSONObject jsonObject) {
        this.notificationID = notificationID;
        this.jsonPayload = jsonObject;
    }

    public long getNotificationID() {
        return notificationID;
    }

    public JSONObject getJsonPayload() {
        return jsonPayload;
    }

    public static class YSmartNotificationTriggerInfo {
        private final TriggerType triggerType;
        private final long triggerTime;

        public YSmartNotificationTriggerInfo(TriggerType triggerType) {
            this.triggerType = triggerType;
            // -1 marks that no time applies; the manager reads the time only when the type is
            // TIME.
            this.triggerTime = -1;
        }

        public YSmartNotificationTriggerInfo(long triggerTime) {
            // The manager treats a time of 0 as out of date and drops the notification instead of
            // setting an alarm.
            this.triggerType = TriggerType.TIME;
            this.triggerTime = triggerTime;
        }

        public TriggerType getTriggerType() {
            return triggerType;
        }

        public long getTriggerTime() {
            return triggerTime;
        }
    }

    public static enum TriggerType {
        UNKNOWN,
        TIME,
        ACTIVITY
    }
}
