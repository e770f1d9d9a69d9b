/*
 * Contract for persisting smart notifications: add assigns a numeric id, trigger info is later
 * updated by that id, and time-based entries can be listed as id-to-time pairs.
 */
package com.yahoo.platform.mobile.messaging.smart;

import java.util.Map;

import org.json.JSONObject;

interface ISmartNotificationStorage {
    long add(JSONObject jsonPayload);
    boolean updateTriggerInfo(long id, YSmartNotification.YSmartNotificationTriggerInfo triggerInfo);
    Map<Long, Long> getAllTimeBasedNotifications();
    YSmartNotification get(long id);
    boolean remove(long id);
}
