/*
 * Gives one id per device, preferring the system ANDROID_ID. When that is null or empty, it uses a
 * random UUID that is made on first use and stored in the default preferences.
 */
package com.yahoo.presto.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.UUID;

/**
 * Identifiers of this device.
 */
public final class IdentifierUtils {

    private static final String KEY_DEVICE_ID = "presto_device_id";

    private IdentifierUtils() {
    }

    /**
     * The device's ANDROID_ID; without one, an id made once for this install and kept.
     */
    public static synchronized String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.isEmpty()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            id = prefs.getString(KEY_DEVICE_ID, null);
            // This check runs inside a synchronized method, so two first-time callers in one
            // process cannot each create and store a different UUID.
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_DEVICE_ID, id).apply();
            }
        }
        return id;
    }
}
