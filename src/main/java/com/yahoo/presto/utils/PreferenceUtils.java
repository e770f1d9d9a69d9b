/*
 * Stores two user settings in the app's default SharedPreferences: the app version whose upgrade
 * prompt was skipped, and whether to prompt for contacts permission. Every accessor goes through
 * getSharedPreference, which loads the preferences once from the injected Context and then reuses
 * them.
 */
package com.yahoo.presto.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.yahoo.squidi.DependencyInjectionService;

/**
 * Lazily caches the default SharedPreferences of the app's context.
 */
public class PreferenceUtils {

    private static SharedPreferences sPreference = null;

    // Version for which the upgrade prompt was skipped
    public static int getSkippedAppUpgradeVersion() {
        SharedPreferences pref = getSharedPreference();
        // Returns -1 when no skipped version has been stored.
        int skippedVersion = pref.getInt("skipped_version", -1);
        return skippedVersion;
    }

    public static void setSkippedAppVersion(int version) {
        SharedPreferences.Editor editor = getSharedPreference().edit();
        editor.putInt("skipped_version", version);
        // commit writes synchronously, while setPromptContactsPermission uses apply, which writes
        // in the background.
        editor.commit();
    }

    private static SharedPreferences getSharedPreference() {
        if (sPreference == null) {
            sPreference = PreferenceManager.getDefaultSharedPreferences(DependencyInjectionService.getInstance(Context.class));
        }

        return sPreference;
    }

    public static boolean shouldPromptContactsPermission() {
        // Returns true until a value has been stored.
        return getSharedPreference().getBoolean("didPromptForContactsPermission", true);
    }

    public static void setPromptContactsPermission(boolean shouldPrompt) {
        getSharedPreference().edit().putBoolean("didPromptForContactsPermission", shouldPrompt).apply();
    }
}
