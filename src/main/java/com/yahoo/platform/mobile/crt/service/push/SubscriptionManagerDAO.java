package com.yahoo.platform.mobile.crt.service.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.yahoo.platform.mobile.push.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data access object of {@link SubscriptionManager}. It provides a layer of
 * abstraction and handles concrete logic for getting/setting data on disk.
 */
class SubscriptionManagerDAO {
    /**
     * Shared Preference strings
     */
    private final String PREF_FILE_NAME;
    /**
     * Stored as an int; handlePreferenceUpgrade wipes the whole file when this key is absent, so
     * every other key depends on it being written first.
     */
    private static final String PREF_KEY_PREFERENCE_VERSION = "preference_version";
    private static final String PREF_KEY_SUBSCRIPTION_RECORDS = "subscriptions";
    private static final String PREF_KEY_INVALID_SUBSCRIPTIONS_RECORDS = "invalid_subscriptions";
    private static final String PREF_KEY_CHANNEL_ID = "channel_id";
    private static final String PREF_KEY_SUBSCRIPTIONS_SYNC_TIME = "subscriptions_sync_time";
    private static final String PREF_KEY_ATTRIBUTES_SET_SUCCESS = "attributes";
    private static final String PREF_KEY_ATTRIBUTES_SET_FAILURE = "set_failure_attributes";
    private static final String PREF_KEY_ATTRIBUTES_UNSET_FAILURE = "unset_failure_attributes";
    private static final String PREF_KEY_ATTRIBUTES_SYNC_TIME = "attributes_sync_time";
    private static final String PREF_KEY_INVALID_ATTRIBUTES = "invalid_attributes";
    private static final String PREF_KEY_INVALID_CHANNEL_ID = "invalid_channel_id";
    
    /**
     * Subscription properties
     */
    private static final String SUBSCRIPTION_PROP_TARGET_ID = "target_id";
    private static final String SUBSCRIPTION_PROP_PRODUCER_ID = "producer_id";
    /**
     * 1 marks a topic subscription and 2 a user subscription; indexOfSubscription and
     * getSubscriptionSchema both rely on these two values.
     */
    private static final String SUBSCRIPTION_PROP_TARGET_TYPE = "target_type";
    private static final String SUBSCRIPTION_PROP_TOKEN = "token";
    /**
     * 0 means active, 1 inactive and -1 deleted; records at -1 stay in the array until
     * removeDeletedItems drops them, so indexes stay stable until then.
     */
    private static final String SUBSCRIPTION_PROP_STATE = "state";
    
    private final Context mContext;
    private SharedPreferences mSubscriptionPreferences;
    private SharedPreferences.Editor mSubscriptionPreferencesEditor;
    
    /**
     * All of these in-memory copies are null until loadPreferences runs, so every accessor below
     * throws NullPointerException if it is called first.
     */
    private JSONArray mSubscriptionsJSONArray;
    private JSONArray mInvalidSubscriptionsJSONArray;
    private JSONObject mSubscriptionsSyncTimeJSON;
    private JSONObject mSetSuccessAttributesJSON;
    private JSONObject mSetFailureAttributesJSON;
    private JSONObject mUnsetFailureAttributesJSON;
    private JSONObject mInvalidAttributesJSON;
    
    
    /**
     * Constructor
     * 
     * @param context
     *            Context
     * @param channelType
     *            Channel type
     */
    public SubscriptionManagerDAO(Context context, String channelType) {
        mContext = context;
        // One preference file per channel type, so records for different channel types never mix;
        // for example channel type "gcm" gives "pref_message_sdk_gcm_subscriptions".
        PREF_FILE_NAME = "pref_message_sdk_" + channelType + "_subscriptions";
    }
    
    /**
     * Get the length of subscription records
     * 
     * @return Length
     */
    public int getSubscriptionRecordsLength() {
        return mSubscriptionsJSONArray.length();
    }
    
    /**
     * Get the index of a subscription
     * 
     * @param sub
     *            Subscription
     * @return Index, -1 if not found
     * @throws JSONException
     */
    public int indexOfSubscription(RTIPush.Subscription sub) throws JSONException {
        // Deleted records (state -1) are not skipped, so a record that has been deleted but not
        // yet removed can still be returned as a match.
        for (int i = 0; i < mSubscriptionsJSONArray.length(); i++) {
            JSONObject record = mSubscriptionsJSONArray.getJSONObject(i);
            
            if (sub.getSubscriptionType() == RTIPush.SubscriptionType.TOPIC) {
                if (record.getInt(SUBSCRIPTION_PROP_TARGET_TYPE) != 1) {
                    continue;
                }
                
                if (sub.getEventType().equals(
                        record.getString(SUBSCRIPTION_PROP_PRODUCER_ID))
                        && sub.getTopic().equals(
                                record.getString(SUBSCRIPTION_PROP_TARGET_ID))) {
                    return i;
                }
            } else {
                // The target id is split before the type check, so every non-topic lookup parses
                // topic records too; this does no harm, since parsing a string without "/" just
                // returns the whole string and "".
                String targetIdRecord = record.getString(SUBSCRIPTION_PROP_TARGET_ID);
                String yid = parseYidFromTargetId(targetIdRecord);
                String topic = parseTopicFromTargetId(targetIdRecord);
                
                // For a user subscription, the match needs the producer id, the yid and the topic
                // all to be equal, where the topic is "" when the stored target id had no "/".
                if (record.getInt(SUBSCRIPTION_PROP_TARGET_TYPE) != 2) {
                    continue;
                }

                if (sub.getEventType().equals(
                        record.getString(SUBSCRIPTION_PROP_PRODUCER_ID))
                        && sub.getYID().equals(yid)
                        && sub.getTopic().equals(topic)) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * Insert a subscription to subscription recrods
     * 
     * @param sub
     *            Subscription schema
     * @throws JSONException
     */
    public void insertSubscription(SubscriptionManager.SubscriptionSchema sub) throws JSONException {
        mSubscriptionsJSONArray.put(getJSONRecordFromSubscription(sub));
    }
    
    /**
     * Get a subscription schema by index
     * 
     * @param index
     *            Index
     * @return Subscription schema
     * @throws JSONException
     */
    public SubscriptionManager.SubscriptionSchema getSubscriptionSchema(int index)
            throws JSONException {
        return getSubscriptionSchema(mSubscriptionsJSONArray
                .getJSONObject(index));
    }
    
    /**
     * Get Subscription schema from a JSON object
     * 
     * @param record
     *            A JSON object
     * @return Subscription schema
     * @throws JSONException
     */
    private static SubscriptionManager.SubscriptionSchema getSubscriptionSchema(JSONObject record)
            throws JSONException {
        String producerId = record.getString(SUBSCRIPTION_PROP_PRODUCER_ID);
        String targetIdRecord = record.getString(SUBSCRIPTION_PROP_TARGET_ID);
        
        RTIPush.Subscription s = null;
        
        if (record.getInt(SUBSCRIPTION_PROP_TARGET_TYPE) == 1) {
            s = new RTIPush.TopicSubscription(producerId, targetIdRecord);
        } else {
            // The "cookie" value is fixed here, because the stored record keeps no credential for
            // rebuilding the user subscription.
            s = new RTIPush.UserSubscription(producerId, "cookie",
                    parseYidFromTargetId(targetIdRecord),
                    parseTopicFromTargetId(targetIdRecord));
        }
        
        // A null default is given so that a record without a token, or one saved with a null token
        // that JSONObject left out, gives null and not an empty string.
        String token = record.optString(SUBSCRIPTION_PROP_TOKEN, null);
        boolean active = record.getInt(SUBSCRIPTION_PROP_STATE) == 0;
        
        return new SubscriptionManager.SubscriptionSchema(s, token, active);
    }
    
    /**
     * Get the token of a subscription
     * 
     * @param index
     *            Index
     * @return Token
     * @throws JSONException
     */
    public String getToken(int index) throws JSONException {
        return mSubscriptionsJSONArray.getJSONObject(index).optString(
                SUBSCRIPTION_PROP_TOKEN, null);
    }
    
    /**
     * Update token of a subscription
     * 
     * @param index
     *            Index
     * @param token
     *            Newly obtained valid token
     * @throws JSONException
     */
    public void updateToken(int index, String token) throws JSONException {
        // A null token is ignored, so this can never clear a token that has already been stored.
        if (token != null) {
            mSubscriptionsJSONArray.getJSONObject(index).put(
                    SUBSCRIPTION_PROP_TOKEN, token);
        }
    }
    
    /**
     * Check if a subscription is active
     * 
     * @param index
     *            Index
     * @return True if active
     * @throws JSONException
     */
    public boolean isActive(int index) throws JSONException {
        return mSubscriptionsJSONArray.getJSONObject(index).getInt(
                SUBSCRIPTION_PROP_STATE) == 0;
    }
    
    /**
     * Update state of a subscription
     * 
     * @param index
     *            Index
     * @param active
     *            If subscription is active
     * @throws JSONException
     */
    public void updateState(int index, boolean active) throws JSONException {
        int state = active ? 0 : 1;
        mSubscriptionsJSONArray.getJSONObject(index).put(
                SUBSCRIPTION_PROP_STATE, state);
    }
    
    /**
     * Delete a subscription
     * 
     * @param index
     *            Index
     * @throws JSONException
     */
    public void deleteSubscriptionRecord(int index) throws JSONException {
        // This only marks the record as deleted; the array length and every index stay the same
        // until removeDeletedSubscriptionRecords is called.
        mSubscriptionsJSONArray.getJSONObject(index).put(
                SUBSCRIPTION_PROP_STATE, -1);
    }
    
    /**
     * Remove records of deleted subscription
     * 
     * @throws JSONException
     */
    public void removeDeletedSubscriptionRecords() throws JSONException {
        ArrayList<JSONObject> records = getListFromJSONArray(mSubscriptionsJSONArray);
        removeDeletedItems(records);
        // A new array replaces the old one, so any index held from before this call may now point
        // to a different record.
        mSubscriptionsJSONArray = getJSONArrayFromList(records);
    }
    
    /**
     * Check if has sync time
     * 
     * @param yid
     *            YID
     * @param producerId
     *            Producer ID
     * @return True if subscriptions have been synced at least once
     * @throws JSONException
     */
    public boolean hasSyncTime(String yid, String producerId)
            throws JSONException {
        if (yid == null) {
            // A null yid maps to the "" key, the same key used by getSyncTime and
            // commitPreferencesAfterSync, so topic syncs share a single bucket.
            yid = "";
        }
        
        if (!mSubscriptionsSyncTimeJSON.has(yid)) {
            return false;
        }
        
        return mSubscriptionsSyncTimeJSON.getJSONObject(yid).has(producerId);
    }
    
    /**
     * Returns last time in milliseconds since Epoch that the subscriptions are
     * synced with the server
     * 
     * @param yid
     *            YID
     * @param producerId
     *            Producer ID
     * @return Time
     * @throws JSONException
     */
    public long getSyncTime(String yid, String producerId) throws JSONException {
        String key = yid == null ? "" : yid;
        // Throws JSONException when the yid or producer pair has no entry, so callers should check
        // hasSyncTime first.
        return mSubscriptionsSyncTimeJSON.getJSONObject(key).getLong(
                producerId);
    }
    
    /**
     * Check if has channel ID recorded
     * 
     * @return True if has
     */
    public boolean hasChannelId() {
        return mSubscriptionPreferences.contains(PREF_KEY_CHANNEL_ID);
    }
    
    /**
     * Get the recorded channel ID
     * 
     * @return Recorded channel ID
     */
    public String getChannelId() {
        return mSubscriptionPreferences.getString(PREF_KEY_CHANNEL_ID, null);
    }

    /**
     * Invalidate current subscription records.
     */
    public void invalidateSubscriptionRecords() {
        // The old array is moved, not copied, so the invalid list now owns the same record
        // objects; nothing is persisted until a commit method runs.
        mInvalidSubscriptionsJSONArray = mSubscriptionsJSONArray;
        mSubscriptionsJSONArray = new JSONArray();
    }
    
    /**
     * Invalidate current attributes record.
     * 
     * @throws JSONException
     */
    public void invalidateAttributesRecord() throws JSONException {
        // Set-success values move into set-failure first, so that they are set again against the
        // new channel before that map is cleared below.
        updateSetFailureAttributes(getSetSuccessAttributes());
        
        Map<String, Integer> recordMap = new HashMap<String, Integer>();

        // Keys that were set or had an unset pending are all marked invalid, with a dummy value of
        // 0; only the key set is read back later.
        Iterator<?> it = mSetSuccessAttributesJSON.keys();
        while (it.hasNext()) {
            recordMap.put((String) it.next(), 0);
        }
        
        it = mUnsetFailureAttributesJSON.keys();
        while (it.hasNext()) {
            recordMap.put((String) it.next(), 0);
        }
        
        // This replaces, not merges, any invalid attributes already recorded.
        mInvalidAttributesJSON = new JSONObject(recordMap);

        mSetSuccessAttributesJSON = new JSONObject();
        mUnsetFailureAttributesJSON = new JSONObject();
    }
    
    /**
     * Get the length of invalid subscription records
     * 
     * @return Length
     */
    public int getInvalidSubscriptionRecordsLength() {
        return mInvalidSubscriptionsJSONArray.length();
    }
    
    /**
     * Get the token of an invalid subscription
     * 
     * @param index
     *            Index
     * @return Token
     * @throws JSONException
     */
    public String getInvalidSubscriptionToken(int index) throws JSONException {
        return mInvalidSubscriptionsJSONArray.getJSONObject(index).optString(
                SUBSCRIPTION_PROP_TOKEN, null);
    }
    
    /**
     * Get Subscription Schema of an invalid subscription
     * 
     * @param index
     *            Index
     * @return Invalid subscription
     * @throws JSONException
     */
    public SubscriptionManager.SubscriptionSchema getInvalidSubscriptionSchema(int index)
            throws JSONException {
        return getSubscriptionSchema(mInvalidSubscriptionsJSONArray
                .getJSONObject(index));
    }
    
    /**
     * Delete an invalid subscription
     * 
     * @param index
     *            Index
     * @throws JSONException
     */
    public void deleteInvalidSubscription(int index) throws JSONException {
        mInvalidSubscriptionsJSONArray.getJSONObject(index).put(
                SUBSCRIPTION_PROP_STATE, -1);
    }
    
    /**
     * Remove records of deleted invalid subscriptions.
     * 
     * @throws JSONException
     */
    public void removeDeletedInvalidSubscriptionRecords() throws JSONException {
        ArrayList<JSONObject> records = getListFromJSONArray(mInvalidSubscriptionsJSONArray);
        removeDeletedItems(records);
        mInvalidSubscriptionsJSONArray = getJSONArrayFromList(records);
    }
    
    /**
     * Get all set success attributes
     * 
     * @return Map of key-value pairs
     * @throws JSONException
     */
    public Map<String, String> getSetSuccessAttributes() throws JSONException {
        return getMapFromJSONObject(mSetSuccessAttributesJSON);
    }
    
    /**
     * Update set success attributes
     * 
     * @param map
     *            Map containing key-value pairs
     * @throws JSONException
     */
    public void updateSetSuccessAttributes(Map<String, String> map)
            throws JSONException {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            mSetSuccessAttributesJSON.put(entry.getKey(), entry.getValue());
        }
    }
    
    /**
     * Remove set success attributes
     * 
     * @param set
     *            Set of keys
     */
    public void removeSetSuccessAttributes(Set<String> set) {
        for (String key : set) {
            mSetSuccessAttributesJSON.remove(key);
        }
    }
    
    /**
     * Get set failure attributes
     * 
     * @return Map of key-value pairs
     * @throws JSONException
     */
    public Map<String, String> getSetFailureAttributes() throws JSONException {
        return getMapFromJSONObject(mSetFailureAttributesJSON);
    }
    
    /**
     * Update set failure attributes
     * 
     * @param map
     *            Map containing key-value pairs
     * @throws JSONException
     */
    public void updateSetFailureAttributes(Map<String, String> map)
            throws JSONException {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            mSetFailureAttributesJSON.put(entry.getKey(), entry.getValue());
        }
    }
    
    /**
     * Remove set failure attributes
     * 
     * @param set
     *            Set of keys
     */
    public void removeSetFailureAttributes(Set<String> set) {
        for (String key : set) {
            mSetFailureAttributesJSON.remove(key);
        }
    }
    
    /**
     * Get unset failure attributes
     * 
     * @return Key set
     */
    public Set<String> getUnsetFailureAttributesKeySet() {
        Set<String> set = new HashSet<String>();
        
        Iterator<?> it = mUnsetFailureAttributesJSON.keys();
        while (it.hasNext()) {
            set.add((String) it.next());
        }
        
        return set;
    }
    
    /**
     * Update unset failure attributes
     * 
     * @param set
     *            Set containing keys
     * @throws JSONException
     */
    public void updateUnsetFailureAttributes(Set<String> set)
            throws JSONException {
        for (String key : set) {
            // Only the keys matter; 0 is a dummy value.
            mUnsetFailureAttributesJSON.put(key, 0);
        }
    }
    
    /**
     * Remove unset failure attributes
     * 
     * @param set
     *            Set of keys
     */
    public void removeUnsetFailureAttributes(Set<String> set) {
        for (String key : set) {
            mUnsetFailureAttributesJSON.remove(key);
        }
    }
    
    /**
     * Check has attributes sync time recorded
     * 
     * @return True if has
     */
    public boolean hasAttributesSyncTime() {
        return mSubscriptionPreferences.contains(PREF_KEY_ATTRIBUTES_SYNC_TIME);
    }
    
    /**
     * Returns last time in milliseconds since Epoch that the attributes are
     * synced with the server
     * 
     * @return Time
     */
    public long getAttributesSyncTime() {
        return mSubscriptionPreferences.getLong(
                PREF_KEY_ATTRIBUTES_SYNC_TIME, 0);
    }
    
    /**
     * Get previously invalidated channel ID.
     * 
     * @return Previously invalidated channel ID
     */
    public String getInvalidChannelId() {
        return mSubscriptionPreferences
                .getString(PREF_KEY_INVALID_CHANNEL_ID, null);
    }
    
    /**
     * Get all invalid attributes.
     * 
     * @return Key set
     */
    public Set<String> getInvalidAttributes() {
        Set<String> set = new HashSet<String>();
        
        Iterator<?> it = mInvalidAttributesJSON.keys();
        while (it.hasNext()) {
            set.add((String) it.next());
        }
        
        return set;
    }
    
    /**
     * Remove invalid attribute records.
     * 
     * @param set
     *            Set of keys
     */
    public void removeInvalidAttributes(Set<String> set) {
        for (String key : set) {
            mInvalidAttributesJSON.remove(key);
        }
    }
    
    /**
     * Initial load of shared preferences, handle version upgrade if needed
     * 
     * @throws JSONException
     */
    public void loadPreferences() throws JSONException {
        // The load runs only once per instance; later calls do not reread the file, so in-memory
        // state wins over disk.
        if (mSubscriptionPreferences == null) {
            if (Log.sLevel <= 3) {
                Log.d("SubscriptionManagerDAO",
                        "loadSubscriptionPreferences(), initial load");
            }
            
            mSubscriptionPreferences = mContext.getSharedPreferences(
                    PREF_FILE_NAME, Context.MODE_PRIVATE);
            mSubscriptionPreferencesEditor = mSubscriptionPreferences.edit();
            
            // upgrade if necessary
            handlePreferenceUpgrade();
            
            mSubscriptionsJSONArray = loadJSONArray(PREF_KEY_SUBSCRIPTION_RECORDS);
            mSubscriptionsSyncTimeJSON = loadJSONObject(PREF_KEY_SUBSCRIPTIONS_SYNC_TIME);
            mSetSuccessAttributesJSON = loadJSONObject(PREF_KEY_ATTRIBUTES_SET_SUCCESS);
            mSetFailureAttributesJSON = loadJSONObject(PREF_KEY_ATTRIBUTES_SET_FAILURE);
            mUnsetFailureAttributesJSON = loadJSONObject(PREF_KEY_ATTRIBUTES_UNSET_FAILURE);
            mInvalidSubscriptionsJSONArray = loadJSONArray(PREF_KEY_INVALID_SUBSCRIPTIONS_RECORDS);
            mInvalidAttributesJSON = loadJSONObject(PREF_KEY_INVALID_ATTRIBUTES);
        }
    }
    
    /**
     * Upgrade preference version
     * 
     * @throws JSONException
     */
    private void handlePreferenceUpgrade() throws JSONException {
        if (!mSubscriptionPreferences.contains(PREF_KEY_PREFERENCE_VERSION)) {
            if (Log.sLevel <= 3) {
                Log.d("SubscriptionManagerDAO",
                        "handlePreferenceUpgrade(), need to upgrade preference version");
            }
            
            // A file without a version key is treated as an old layout: every stored value is
            // dropped before version 1 is written.
            mSubscriptionPreferencesEditor.clear();
            mSubscriptionPreferencesEditor.putInt(PREF_KEY_PREFERENCE_VERSION,
                    1);
            
            // commit() is used here and not apply() so that a failed write stops the load,
            // reported as a JSONException.
            boolean success = mSubscriptionPreferencesEditor.commit();
            if (!success) {
                throw new JSONException("commit to shared preference failure");
            }
        }
    }
    
    /**
     * Load JSON array from shared preference
     * 
     * @param key
     *            Preference storage key
     * @return JSON array
     * @throws JSONException
     */
    private JSONArray loadJSONArray(String key) throws JSONException {
        // A stored value that is not valid JSON throws JSONException and makes loadPreferences
        // fail.
        return mSubscriptionPreferences.contains(key) ? new JSONArray(
                mSubscriptionPreferences.getString(key, "")) : new JSONArray();
    }
    
    /**
     * Load JSON object from shared preference
     * 
     * @param key
     *            Preference storage key
     * @return JSON object
     * @throws JSONException
     */
    private JSONObject loadJSONObject(String key) throws JSONException {
        return mSubscriptionPreferences.contains(key) ? new JSONObject(
                mSubscriptionPreferences.getString(key, "")) : new JSONObject();
    }

    /**
     * Extract target info from a subscription into a string
     * 
     * TopicSubscription - topic
     * 
     * UserSubscription - Yid if topic is empty, otherwise yid/topic
     * 
     * @param sub
     *            Subscription
     * @return String of target info
     */
    private static String getTargetIdFromSubscription(RTIPush.Subscription sub) {
        if (sub.getSubscriptionType() == RTIPush.SubscriptionType.TOPIC) {
            return sub.getTopic();
        }
        // An empty topic stores just the yid, for example yid "u1" with topic "" gives "u1", while
        // topic "news" gives "u1/news"; this is undone by the split at the first "/" in the parse
        // methods.
        return sub.getTopic().equals("") ? sub.getYID() : sub.getYID() + "/"
                + sub.getTopic();
    }

    /**
     * Parse yid from user subscription's target info string
     * 
     * @param targetIdString
     *            the target info string
     * @return yid
     */
    private static String parseYidFromTargetId(String targetIdString) {
        // The split is at the first "/", so a yid that contains "/" would be split in the wrong
        // place.
        int slashSplit = targetIdString.indexOf("/");
        return (slashSplit != -1) ? targetIdString.substring(0, slashSplit)
                : targetIdString;
    }

    /**
     * Parse topic from user subscription's target info string
     * 
     * @param targetIdString
     *            the target info string
     * @return topic
     */
    private static String parseTopicFromTargetId(String targetIdString) {
        int slashSplit = targetIdString.indexOf("/");
        return (slashSplit == -1) ? "" : targetIdString.substring(
                slashSplit + 1, targetIdString.length());
    }
    
    /**
     * Returns an ArrayList of JSON objects from a JSON array
     * 
     * @param array
     *            JSON array
     * @return ArrayList of JSON objects
     * @throws JSONException
     */
    private static ArrayList<JSONObject> getListFromJSONArray(JSONArray array)
            throws JSONException {
        ArrayList<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }
    
    /**
     * Remove deleted items in a list of JSON objects
     * 
     * @param list
     *            List of JSON objects
     * @throws JSONException
     */
    private static void removeDeletedItems(ArrayList<JSONObject> list)
            throws JSONException {
        Iterator<JSONObject> it = list.iterator();
        while (it.hasNext()) {
            JSONObject obj = it.next();
            // getInt throws if a record has no state field, which aborts the whole removal.
            if (obj.getInt(SUBSCRIPTION_PROP_STATE) == -1) {
                it.remove();
            }
        }
    }

    /**
     * Construct a JSON Array from a list of JSON objects
     * 
     * @param list
     *            ArrayList containing JSON objects
     * @return JSON array
     */
    private static JSONArray getJSONArrayFromList(ArrayList<JSONObject> list) {
        JSONArray array = new JSONArray();
        for (JSONObject obj : list) {
            array.put(obj);
        }
        return array;
    }
    
    /**
     * Get a map of key-value pairs from a JSON object
     * 
     * @param obj
     *            JSON object
     * @return Map of key-value pairs
     * @throws JSONException
     */
    private static Map<String, String> getMapFromJSONObject(JSONObject obj)
            throws JSONException {
        Map<String, String> map = new HashMap<String, String>();
        Iterator<?> it = obj.keys();
        while (it.hasNext()) {
            String key = (String) it.next();
            map.put(key, obj.getString(key));
        }
        return map;
    }

    /**
     * Gets a subscription's corresponding JSON record
     * 
     * @param schema
     *            Subscription schema
     * @return JSON record of the subscription
     * @throws JSONException
     */
    private static JSONObject getJSONRecordFromSubscription(
            SubscriptionManager.SubscriptionSchema schema) throws JSONException {
        RTIPush.Subscription sub = schema.subscription;

        int subType = (sub.getSubscriptionType() == RTIPush.SubscriptionType.TOPIC) ? 1
                : 2;
        String targetId = getTargetIdFromSubscription(sub);
        JSONObject result = new JSONObject();

        result.put(SUBSCRIPTION_PROP_TARGET_TYPE, subType)
                .put(SUBSCRIPTION_PROP_PRODUCER_ID, sub.getEventType())
                .put(SUBSCRIPTION_PROP_TARGET_ID, targetId)
                .put(SUBSCRIPTION_PROP_TOKEN, schema.token);
        result.put(SUBSCRIPTION_PROP_STATE, schema.active ? 0 : 1);
        return result;
    }
    
    /**
     * Update local shared preferences after a manager sync
     * 
     * @param yid
     *            yid if target type is user, otherwise null.
     * @param producerId
     *            Producer ID
     * @throws JSONException
     */
    public void commitPreferencesAfterSync(String yid, String producerId)
            throws JSONException {
        yid = (yid == null) ? "" : yid;
        
        JSONObject producerIdObject = mSubscriptionsSyncTimeJSON.has(yid) ? mSubscriptionsSyncTimeJSON
                .getJSONObject(yid) : new JSONObject();
                // The sync time is taken from the device clock at the moment of commit, not from
                // the server.
                producerIdObject.put(producerId, System.currentTimeMillis());
                mSubscriptionsSyncTimeJSON.put(yid, producerIdObject);
                
                if (Log.sLevel <= 3) {
                    Log.d("SubscriptionManagerDAO",
                            "sync complete, sync time is "
                                    + mSubscriptionsSyncTimeJSON.toString());
                }
                
                // apply() writes to disk in the background and does not report failure, unlike the
                // commit() used in the upgrade.
                this.mSubscriptionPreferencesEditor.putString(
                        PREF_KEY_SUBSCRIPTIONS_SYNC_TIME,
                        mSubscriptionsSyncTimeJSON.toString()).putString(
                                PREF_KEY_SUBSCRIPTION_RECORDS,
                                mSubscriptionsJSONArray.toString()).apply();
    }
    
    /**
     * Update subscription preferences
     */
    public void commitSubscriptionsPreferences() {
        this.mSubscriptionPreferencesEditor.putString(
                PREF_KEY_SUBSCRIPTION_RECORDS,
                mSubscriptionsJSONArray.toString()).apply();
    }
    
    /**
     * Commit valid channel ID in use to preferences
     * 
     * @param channelIdInUse
     *            Valid channel ID in use
     */
    public void commitChannelIdPreferences(String channelIdInUse) {
        this.mSubscriptionPreferencesEditor.putString(PREF_KEY_CHANNEL_ID,
                channelIdInUse).apply();
    }
    
    /**
     * Store new channel ID, invalid subscriptions and attributes
     * 
     * @param channelIdInUse
     *            New channel ID in use
     * @param oldChannelId
     *            Old channel ID (to be invalidated)
     */
    public void commitPreferenceAfterChannelIdChange(String channelIdInUse,
            String oldChannelId) {
        // All of the state after the channel change is written in one editor batch, so the new
        // channel id, the invalid ones and the records reach the disk together.
        this.mSubscriptionPreferencesEditor
        .putString(PREF_KEY_SUBSCRIPTION_RECORDS,
                mSubscriptionsJSONArray.toString())
                .putString(PREF_KEY_INVALID_SUBSCRIPTIONS_RECORDS,
                        mInvalidSubscriptionsJSONArray.toString())
                        .putString(PREF_KEY_ATTRIBUTES_SET_SUCCESS,
                                mSetSuccessAttributesJSON.toString())
                                .putString(PREF_KEY_ATTRIBUTES_SET_FAILURE,
                                        mSetFailureAttributesJSON.toString())
                                        .putString(PREF_KEY_ATTRIBUTES_UNSET_FAILURE,
                                                mUnsetFailureAttributesJSON.toString())
                                                .putString(PREF_KEY_INVALID_ATTRIBUTES,
                                                        mInvalidAttributesJSON.toString())
                                                        .putString(PREF_KEY_CHANNEL_ID, channelIdInUse)
                                                        .putString(PREF_KEY_INVALID_CHANNEL_ID, oldChannelId).apply();
    }
    
    /**
     * Commit invalid subscriptions preferences
     */
    public void commitInvalidSubscriptionsPreferences() {
        this.mSubscriptionPreferencesEditor.putString(
                PREF_KEY_INVALID_SUBSCRIPTIONS_RECORDS,
                mInvalidSubscriptionsJSONArray.toString()).apply();
    }
    
    /**
     * Commit attributes to preferences
     */
    public void commitAttributes() {
        this.mSubscriptionPreferencesEditor
        .putString(PREF_KEY_ATTRIBUTES_SET_SUCCESS,
                mSetSuccessAttributesJSON.toString())
                .putString(PREF_KEY_ATTRIBUTES_SET_FAILURE,
                        mSetFailureAttributesJSON.toString())
                        .putString(PREF_KEY_ATTRIBUTES_UNSET_FAILURE,
                                mUnsetFailureAttributesJSON.toString()).apply();
    }
    
    /**
     * Update Attributes and attributes sync time to preferences
     * 
     * @param syncTime
     *            Sync time
     */
    public void commitAttributesAndUpdateSyncTime(long syncTime) {
        this.mSubscriptionPreferencesEditor
        .putString(PREF_KEY_ATTRIBUTES_SET_SUCCESS,
                mSetSuccessAttributesJSON.toString())
                .putString(PREF_KEY_ATTRIBUTES_SET_FAILURE,
                        mSetFailureAttributesJSON.toString())
                        .putString(PREF_KEY_ATTRIBUTES_UNSET_FAILURE,
                                mUnsetFailureAttributesJSON.toString())
                                .putLong(PREF_KEY_ATTRIBUTES_SYNC_TIME, syncTime).apply();
    }
    
    /**
     * Update invalid attributes error record
     */
    public void commitInvalidAttributesPreferences() {
        this.mSubscriptionPreferencesEditor.putString(
                PREF_KEY_INVALID_ATTRIBUTES, mInvalidAttributesJSON.toString())
                .apply();
    }
}
