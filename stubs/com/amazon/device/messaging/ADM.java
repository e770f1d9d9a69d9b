/*
 * Stand-in for Amazon Device Messaging (not served by any registry): ADM is supported; registering
 * makes one registration id per app install, kept in the app's preferences, and delivers it as the
 * REGISTRATION intent ADM sends to the app's message receiver.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {

    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String EXTRA_REGISTRATION_ID = "registration_id";

    private static final String PREFS = "com.amazon.device.messaging";

    private final Context mContext;

    public ADM(Context context) {
        mContext = context.getApplicationContext();
    }

    public boolean isSupported() {
        // Always true here, while the real ADM reports support only on devices that carry the
        // messaging service.
        return true;
    }

    /**
     * The registration id of this install, or null before the first registration.
     */
    public String getRegistrationId() {
        return prefs().getString(EXTRA_REGISTRATION_ID, null);
    }

    /**
     * Registers this install; the result comes to the app's receiver as a REGISTRATION intent.
     */
    public void startRegister() {
        String id;
        synchronized (ADM.class) {
            id = getRegistrationId();
            if (id == null) {
                id = "amzn1.adm-registration.v3." + UUID.randomUUID().toString().replace("-", "");
                prefs().edit().putString(EXTRA_REGISTRATION_ID, id).commit();
            }
        }
        Intent registration = new Intent(ACTION_REGISTRATION);
        registration.setPackage(mContext.getPackageName());
        registration.addCategory(mContext.getPackageName());
        registration.putExtra(EXTRA_REGISTRATION_ID, id);
        mContext.sendBroadcast(registration, mContext.getPackageName() + ".permission.RECEIVE_ADM_MESSAGE");
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
