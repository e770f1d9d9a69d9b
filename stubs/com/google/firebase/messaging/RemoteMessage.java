/*
 * Stand-in for Firebase Cloud Messaging (not served by any registry): a data message as it reaches
 * the app, read from the extras of the MESSAGING_EVENT intent.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Bundle mBundle;
    private Map<String, String> mData;

    public RemoteMessage(Bundle bundle) {
        mBundle = bundle == null ? new Bundle() : bundle;
    }

    /** The data payload: every string extra but the transport's own ("from", "google.*", "gcm.*"). */
    public Map<String, String> getData() {
        if (mData == null) {
            Map<String, String> data = new HashMap<String, String>();
            for (String key : mBundle.keySet()) {
                Object value = mBundle.get(key);
                if (value instanceof String && !"from".equals(key) && !key.startsWith("google.")
                        && !key.startsWith("gcm.")) {
                    data.put(key, (String) value);
                }
            }
            mData = Collections.unmodifiableMap(data);
        }
        return mData;
    }

    public String getFrom() {
        return mBundle.getString("from");
    }

    public String getTo() {
        return mBundle.getString("google.to");
    }
}
