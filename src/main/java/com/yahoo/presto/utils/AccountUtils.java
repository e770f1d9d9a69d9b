package com.yahoo.presto.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.yahoo.mobile.client.share.account.AccountManager;

/**
 * The signed-in user as the app sees it: the active account's yid, the cookie string sent to the
 * app server, and the user's app settings (kept in the default preferences).
 */
public final class AccountUtils {

    /**
     * These keys live in the default shared preferences, which other code also uses, so the names
     * must stay distinct.
     */
    private static final String KEY_NOTIFICATION_STATUS = "notification_status";
    private static final String KEY_LOCATION_STATUS = "location_status";
    private static final String KEY_CONTACT_STATUS = "contact_status";
    private static final String KEY_LAST_ACTIVE_USER_YID = "last_active_user_yid";

    /** The yahoo.com cookies, copied from the account's CookieManager entries at sign-in. */
    private static volatile String sCookies;
    /** The conversation open on screen, while it is. */
    private static volatile String sCurrentConversationId;

    private AccountUtils() {
    }

    /**
     * The active account's yid, or null when nobody is signed in.
     */
    public static String getuserId(Context context) {
        // The account manager is asked on every call; nothing is cached here.
        return AccountManager.getInstance(context).getCurrentActiveAccount();
    }

    public static String getCookies() {
        // Held in memory only: null after a process restart until setCookies runs again.
        return sCookies;
    }

    public static void setCookies(String cookies) {
        sCookies = cookies;
    }

    /**
     * In memory only; null until set and after a process restart.
     */
    public static String getCurrentConversationId(Context context) {
        return sCurrentConversationId;
    }

    public static void setCurrentConversationId(Context context, String conversationId) {
        sCurrentConversationId = conversationId;
    }

    /** Notifications are on unless the user turned them off. */
    public static boolean getNotificationStatus(Context context) {
        return prefs(context).getBoolean(KEY_NOTIFICATION_STATUS, true);
    }

    public static void setNoticationStatus(boolean enabled, Context context) {
        // apply() writes to disk in the background, but a read in this process sees the new value
        // right away.
        prefs(context).edit().putBoolean(KEY_NOTIFICATION_STATUS, enabled).apply();
    }

    /** Location is off until the user turns it on. */
    public static boolean getLocationStatus(Context context) {
        return prefs(context).getBoolean(KEY_LOCATION_STATUS, false);
    }

    public static void setLocationStatus(boolean enabled, Context context) {
        prefs(context).edit().putBoolean(KEY_LOCATION_STATUS, enabled).apply();
    }

    /** Contacts are off until the user allows them. */
    public static boolean getContactStatus(Context context) {
        return prefs(context).getBoolean(KEY_CONTACT_STATUS, false);
    }

    public static void setContactStatus(boolean enabled, Context context) {
        prefs(context).edit().putBoolean(KEY_CONTACT_STATUS, enabled).apply();
    }

    /** The yid registered with the app server last, or null. */
    public static String getLastActiveUserYID(Context context) {
        return prefs(context).getString(KEY_LAST_ACTIVE_USER_YID, null);
    }

    /** A null yid forgets it. */
    public static void setLastActiveUserYID(Context context, String yid) {
        // Removing the key makes getLastActiveUserYID fall back to its null default.
        if (yid == null) {
            prefs(context).edit().remove(KEY_LAST_ACTIVE_USER_YID).apply();
        } else {
            prefs(context).edit().putString(KEY_LAST_ACTIVE_USER_YID, yid).apply();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
