/*
 * Keeps each smart notification in a private SharedPreferences file as a JSON string keyed by its
 * decimal id. Each record holds "payload" and "triggerType", plus "triggerTime" for time triggers.
 * add stores a new record with an UNKNOWN type, and updateTriggerInfo fills in the trigger once it
 * is known. getAllTimeBasedNotifications scans every key for records carrying a triggerTime, and
 * get rebuilds a YSmartNotification from the stored payload. A counter saved under
 * "key_current_max_id" keeps ids increasing across restarts and after removals; every write uses a
 * synchronous commit and reports its result.
 */
package com.yahoo.platform.mobile.messaging.smart;

import android.content.Context;
import android.content.SharedPreferences;

import com.yahoo.platform.mobile.push.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Default Smart Notification Storage Preference
 */
class SmartNotificationStoragePreference implements ISmartNotificationStorage{
    private SharedPreferences mSharedPreferences;
    /**
     * In-memory copy of the persisted counter; it advances only after a successful commit, so a
     * failed add leaves the next add reusing the same id.
     */
    private long mCurrentMaxNotificationID = 0;

    public SmartNotificationStoragePreference(Context context) {
        mSharedPreferences = context.getSharedPreferences("pref_smart_notification", Context.MODE_PRIVATE);
        mCurrentMaxNotificationID = mSharedPreferences.getLong("key_current_max_id", 0);
    }

    public long add(JSONObject jsonPayload) {
        // -1 is returned when the JSON cannot be built or the commit fails; successful ids start
        // at 1, so -1 never names a stored record.
        long index = -1;
        if (Log.sLevel <= 3) Log.d("SmartNotificationStoragePreference", "add JSON payload " + jsonPayload);
        // For example, with the counter at 7 the new record is stored under key "8"; the record
        // and the new counter go into one editor, so they are committed together.
        long notificationID = mCurrentMaxNotificationID + 1;
        JSONObject jsonPreference = new JSONObject();
        try {
            jsonPreference.put("payload", jsonPayload);
            jsonPreference.put("triggerType", YSmartNotification.TriggerType.UNKNOWN.toString());
        } catch (JSONException e) {
            if (Log.sLevel <= 5)
                Log.w("SmartNotificationStoragePreference", "JSONException while putting JSON payload into preference");
            return index;
        }
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(String.valueOf(notificationID), jsonPreference.toString())
        .putLong("key_current_max_id", notificationID);
        if (editor.commit()) {
            mCurrentMaxNotificationID = notificationID;
            index = mCurrentMaxNotificationID;
        }
        return index;
    }

    @Override
    public boolean updateTriggerInfo(long id, YSmartNotification.YSmartNotificationTriggerInfo triggerInfo) {
        // The result is false when no readable record exists for the id, when the JSON update
        // throws, or when the commit fails.
        boolean isSuccess = false;
        JSONObject jsonPreference = getJSONpreference(id);
        if (jsonPreference != null) {
            try {
                // The type is always overwritten, but triggerTime is written only for TIME
                // triggers; getAllTimeBasedNotifications selects records by the presence of
                // triggerTime, not by their type.
                jsonPreference.put("triggerType", triggerInfo.getTriggerType().toString());
                if (triggerInfo.getTriggerType() == YSmartNotification.TriggerType.TIME) {
                    jsonPreference.put("triggerTime", triggerInfo.getTriggerTime());
                }
            } catch (JSONException e) {
                if (Log.sLevel <= 5)
                    Log.w("SmartNotificationStoragePreference", "JSONException while update TriggerInfo to preference");
                return isSuccess;
            }
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString(String.valueOf(id), jsonPreference.toString());
            isSuccess = editor.commit();
        }
        return isSuccess;
    }

    @Override
    public Map<Long, Long> getAllTimeBasedNotifications() {
        Map<Long, Long> idTimeMap = new HashMap<Long, Long>();
        Set<String> keySet = mSharedPreferences.getAll().keySet();
        for (String key : keySet) {
            // The counter entry is a long, not a JSON string, so it must be skipped;
            // SharedPreferences.getString would throw on a value of another type.
            if (!key.equals("key_current_max_id")) {
                JSONObject jsonPreference = getJSONpreference(key);
                if (jsonPreference != null) {
                    if (jsonPreference.has("triggerTime")) {
                        try {
                            // Keys that are not decimal numbers, or a triggerTime that is not a
                            // long, are skipped rather than failing the whole scan.
                            idTimeMap.put(Long.valueOf(key), jsonPreference.getLong("triggerTime"));
                        } catch (NumberFormatException e) {
                            continue;
                        } catch (JSONException e) {
                            continue;
                        }
                    }
                }
            }
        }
        return idTimeMap;
    }

    @Override
    public YSmartNotification get(long id) {
        // The result is null when the record is missing, cannot be parsed, or lacks a "payload"
        // object.
        YSmartNotification smartNotification = null;
        JSONObject jsonPreference = getJSONpreference(id);
        if (jsonPreference != null) {
            try {
                JSONObject jsonPayload = jsonPreference.getJSONObject("payload");
                smartNotification = new YSmartNotification(id, jsonPayload);
            } catch (JSONException e) {
                if (Log.sLevel <= 5)
                    Log.w("SmartNotificationStoragePreference", "JSONException while getting YSmartNotification from preference");
                return smartNotification;
            }
        }
        return smartNotification;
    }

    public boolean remove(long id) {
        boolean isSuccess = false;
        String preferenceKey = String.valueOf(id);
        // Removing an id that is not stored counts as success; the counter is never lowered, so
        // removed ids are not handed out again.
        if (!mSharedPreferences.contains(preferenceKey)) {
            isSuccess = true;
        } else {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.remove(preferenceKey);
            isSuccess = editor.commit();
        }
        return isSuccess;
    }

    private JSONObject getJSONpreference(long id) {
        return getJSONpreference(String.valueOf(id));
    }

    private JSONObject getJSONpreference(String key) {
        // The result is null for a missing key or a string that cannot be parsed as JSON.
        JSONObject jsonPreference = null;
        String jsonPreferenceString = mSharedPreferences.getString(key, null);
        if (jsonPreferenceString != null) {
            try {
                jsonPreference = new JSONObject(jsonPreferenceString);
            } catch (JSONException e) {
                if (Log.sLevel <= 5)
                    Log.w("SmartNotificationStoragePreference", "JSONException while getting JSON data from preference");
                return jsonPreference;
            }
        }
        return jsonPreference;
    }
}
