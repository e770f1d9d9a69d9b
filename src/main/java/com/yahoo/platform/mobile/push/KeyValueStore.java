/*
 * Wraps one private SharedPreferences file: put stores a string and commits it synchronously, and
 * toJSONString dumps every stored entry as a JSON object.
 */
package com.yahoo.platform.mobile.push;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

// Used to store key-value pair in SharedPreferences.
public class KeyValueStore {
    SharedPreferences mPreference;    

    public KeyValueStore(Context context, String preferenceName) {
        mPreference = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }

    public void put(String key, String value) {
        SharedPreferences.Editor e = mPreference.edit();
        e.putString(key, value);
        // commit writes to disk before returning; its boolean result is ignored.
        e.commit();
    }
    
    public String toJSONString() {
        // "{}" is what is returned if building the JSON throws.
        String json = "{}";
        try {
            JSONObject j = new JSONObject(mPreference.getAll());
            json = j.toString();
        } catch (Exception e) {
            // Ignore error.
        }
        return json;
    }
    
}
