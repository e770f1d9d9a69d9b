/*
 * Persists the push SDK's per-app state in one private SharedPreferences file: channel ids for the
 * TCP, GCM and ADM channels, launch and notification timestamps, a bucket number, a list of
 * notification ids and a recorded SDK version. A single lazily created instance, obtained through
 * getInstance, builds every key from the package name and keeps one editor whose writes are each
 * committed at once. Notification ids are stored as one JSON array string and converted to and
 * from a LinkedList by two static helpers. GCM ids are tied to the app's versionCode, so after an
 * upgrade getChannelId reports no GCM id.
 */
package com.yahoo.platform.mobile.crt.service.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;

class SdkSharedPreferences {

    // Private data

    private static SdkSharedPreferences sInstance = null;
    /**
     * Context from the first getInstance call; contexts passed on later calls are ignored. It is
     * used to read the app's versionCode for GCM ids.
     */
    private Context mContext;

    private final String PREF_NAME;

    // Private shared preferences keys

    private final String PREF_KEY_GCM_REGISTRATION_ID;
    private final String PREF_KEY_ADM_REGISTRATION_ID;
    private final String PREF_KEY_TCP_APP_TOKEN;

    private final String PREF_KEY_LOGGED_GCM_SUPPORT_EVENT;
    private final String PREF_KEY_FIRST_LAUNCH_TIME;
    private final String PREF_KEY_LAST_LAUNCH_TIME;
    private final String PREF_KEY_LAST_NOTIFICATION_TIME;
    private final String PREF_KEY_BUCKET;
    private final String PREF_KEY_NOTIFICATION_ID_LIST;
    private final String PREF_KEY_MESSAGING_SDK_VERSION;

    // Shared preferences

    private final SharedPreferences mSdkPreferences;
    /**
     * One editor is shared by all setters, and each setter commits its own change immediately.
     */
    private final SharedPreferences.Editor mSdkPreferencesEditor;

    // APIs

    static synchronized SdkSharedPreferences getInstance(Context context) {
        // Created only once, so the context passed on later calls has no effect.
        if (sInstance == null) {
            sInstance = new SdkSharedPreferences(context);
        }
        return sInstance;
    }

    String getChannelId(
            String channelType
            ) {

        String channelId = null;

        // A null channelType throws here because equals is called on it; an unrecognised type
        // falls through and returns null.
        if (channelType.equals(PushImplBase.TCP_CHANNEL_TYPE)) {
            channelId = mSdkPreferences.getString(PREF_KEY_TCP_APP_TOKEN, null);

        } else if (channelType.equals(PushImplBase.GCM_CHANNEL_TYPE)) {
            // Get the app version the registration id was stored with
            int registeredVersion = mSdkPreferences.getInt("version", Integer.MIN_VALUE);
            // Get the application's version code
            int currentVersion = getAppVersion(mContext);
            // Check if the version has changed, in this case we must to re-register
            boolean shouldRegister = (registeredVersion != currentVersion);
            // The GCM id is returned only if it was saved under the current versionCode. For
            // example, an id saved at 12 with the app now at 13 gives null, which tells the caller
            // to register again. When no version was stored, the Integer.MIN_VALUE default cannot
            // match a positive versionCode.
            if (!shouldRegister) {
                channelId = mSdkPreferences.getString(PREF_KEY_GCM_REGISTRATION_ID, null);
            }
        } else if (PushImplBase.ADM_CHANNEL_TYPE.equals(channelType)){
            channelId = mSdkPreferences.getString(PREF_KEY_ADM_REGISTRATION_ID, null);
        }

        return channelId;
    }

    void setChannelId(
            String channelId,
            String channelType
            ) {

        if (channelType.equals(PushImplBase.TCP_CHANNEL_TYPE)) {
            mSdkPreferencesEditor.putString(PREF_KEY_TCP_APP_TOKEN, channelId).commit();

        } else if (channelType.equals(PushImplBase.GCM_CHANNEL_TYPE)) {
            int currentAppVersion = getAppVersion(mContext);
            // Id and versionCode are written in one commit so getChannelId can compare them later;
            // the "version" key carries no package suffix.
            mSdkPreferencesEditor
                    .putString(PREF_KEY_GCM_REGISTRATION_ID, channelId)
                    .putInt("version", currentAppVersion)
                    .commit();
        } else if (PushImplBase.ADM_CHANNEL_TYPE.equals(channelType)) {
            mSdkPreferencesEditor.putString(PREF_KEY_ADM_REGISTRATION_ID, channelId).commit();
        }
    }

    void clearChannelId(
            String channelType
            ) {

        // Only the TCP app token is removed; other channel types leave stored ids untouched.
        if (channelType.equals(PushImplBase.TCP_CHANNEL_TYPE)) {
            mSdkPreferencesEditor.remove(PREF_KEY_TCP_APP_TOKEN).commit();
        }
    }

    boolean hasLoggedGCMSupportEvent() {
        return mSdkPreferences.getBoolean(PREF_KEY_LOGGED_GCM_SUPPORT_EVENT, false);
    }

    void setLoggedGCMSupportEvent() {
        mSdkPreferencesEditor.putBoolean(PREF_KEY_LOGGED_GCM_SUPPORT_EVENT, true).commit();
    }

    boolean hasFirstLaunchTime() {
        // contains tells an unset time apart from a stored 0, because getFirstLaunchTime also
        // returns 0 when the key is absent.
        return mSdkPreferences.contains(PREF_KEY_FIRST_LAUNCH_TIME);
    }

    long getFirstLaunchTime() {
        return mSdkPreferences.getLong(PREF_KEY_FIRST_LAUNCH_TIME, 0);
    }

    void setFirstLaunchTime(long time) {
        mSdkPreferencesEditor.putLong(PREF_KEY_FIRST_LAUNCH_TIME, time).commit();
    }

    void setLastLaunchTime(long time) {
        mSdkPreferencesEditor.putLong(PREF_KEY_LAST_LAUNCH_TIME, time).commit();
    }

    void setLastNotificationTime(long time) {
        mSdkPreferencesEditor.putLong(PREF_KEY_LAST_NOTIFICATION_TIME, time).commit();
    }

    boolean hasBucket() {
        // As with the launch time, contains is needed because getBucket returns 0 for a missing
        // key.
        return mSdkPreferences.contains(PREF_KEY_BUCKET);
    }

    int getBucket() {
        return mSdkPreferences.getInt(PREF_KEY_BUCKET, 0);
    }

    void setBucket(int bucket) {
        mSdkPreferencesEditor.putInt(PREF_KEY_BUCKET, bucket).commit();
    }

    LinkedList<String> getNotificationIdList() {
        LinkedList<String> notificationIdList = null;

        // A missing key and unparseable JSON both yield an empty list, so callers never receive
        // null.
        if (!mSdkPreferences.contains(PREF_KEY_NOTIFICATION_ID_LIST)) {
            notificationIdList = new LinkedList<String>();
        } else {
            try {
                JSONArray notificationIdJSONArray =
                        new JSONArray(mSdkPreferences.getString(PREF_KEY_NOTIFICATION_ID_LIST, ""));

                // For example, a stored ["a","b"] becomes a list holding a then b.
                notificationIdList = jsonArrayToLinkedList(notificationIdJSONArray);
            } catch (JSONException e) {
                // stored value is not valid JSON; start with an empty list
                notificationIdList = new LinkedList<String>();
            }
        }
        return notificationIdList;
    }

    void setNotificationList(LinkedList<String> notificationIdList) {
        // Replaces the whole stored list; a null list is written as an empty JSON array.
        mSdkPreferencesEditor.putString(
                PREF_KEY_NOTIFICATION_ID_LIST, linkedListToJSONArray(notificationIdList).toString())
                .commit();
    }

    private static LinkedList<String> jsonArrayToLinkedList(JSONArray jsonArray) {
        LinkedList<String> linkedList = new LinkedList<String>();

        // Reading by index keeps the stored order; an entry that getString rejects is skipped and
        // the rest are kept.
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    linkedList.add(jsonArray.getString(i));
                } catch (JSONException e) {
                    // skip entries that cannot be read
                }
            }
        }

        return linkedList;
    }

    private static JSONArray linkedListToJSONArray(LinkedList<String> linkedList) {
        JSONArray jsonArray = new JSONArray();

        if (linkedList != null) {
            Iterator<String> iterator = linkedList.iterator();
            while (iterator.hasNext()) {
                jsonArray.put(iterator.next());
            }
        }

        return jsonArray;
    }

    String getMessagingSDKVersion() {
        return mSdkPreferences.getString(PREF_KEY_MESSAGING_SDK_VERSION, null);
    }

    void setMessagingSDKVersion(String version) {
        mSdkPreferencesEditor.putString(PREF_KEY_MESSAGING_SDK_VERSION, version).commit();
    }

    // Constructor

    private SdkSharedPreferences(Context context) {
        mContext = context;

        String packageName = context.getPackageName();

        // Every name gets the package name as a suffix; for a package p the file is
        // pref_message_sdk_app_p and the TCP token key is key_message_sdk_app_token_p.
        PREF_NAME = "pref_message_sdk_app_" + packageName;

        PREF_KEY_GCM_REGISTRATION_ID = "key_message_sdk_reg_id_" + packageName;
        PREF_KEY_ADM_REGISTRATION_ID = "key_message_sdk_adm_reg_id_" + packageName;
        PREF_KEY_TCP_APP_TOKEN = "key_message_sdk_app_token_" + packageName;

        PREF_KEY_LOGGED_GCM_SUPPORT_EVENT = "key_message_sdk_GCM_analytics" + packageName;
        PREF_KEY_FIRST_LAUNCH_TIME = "key_message_sdk_first_launch_time_" + packageName;
        PREF_KEY_LAST_LAUNCH_TIME = "key_message_sdk_last_launch_time_" + packageName;
        PREF_KEY_LAST_NOTIFICATION_TIME = "key_message_sdk_last_notification_time_" + packageName;
        PREF_KEY_BUCKET = "key_message_sdk_bucket_" + packageName;
        PREF_KEY_NOTIFICATION_ID_LIST = "key_message_sdk_notification_id_list_" + packageName;
        PREF_KEY_MESSAGING_SDK_VERSION = "key_message_sdk_messaging_sdk_version_" + packageName;

        // MODE_PRIVATE limits the file to the calling app.
        mSdkPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        mSdkPreferencesEditor = mSdkPreferences.edit();
    }

    // Private functions

    // Get application version
    private static int getAppVersion(Context context) {
        // A missing package is rethrown unchecked, so GCM calls to getChannelId and setChannelId
        // propagate it.
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // This versionCode is what setChannelId tags GCM ids with and what getChannelId checks
            // them against.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
