package com.yahoo.mobile.client.share.account.util;

import com.yahoo.mobile.client.share.account.model.exception.MembershipException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes the fields of the membership services' JSON.
 */
public final class JSONHelper {

    private JSONHelper() {
    }

    /**
     * Puts the value under the key. A null value leaves the key out; a value JSON can't hold
     * (a NaN number) is dropped.
     */
    public static void writeJONObject(JSONObject jsonObject, String key, Object value) {
        try {
            // org.json's put removes the key for a null value rather than storing JSON null.
            jsonObject.put(key, value);
        } catch (JSONException e) {
            // not a JSON value: the key is left out
        }
    }

    /**
     * @return the field as a string, or null when it is missing or JSON null
     */
    public static String getOptionalField(JSONObject jsonObject, String key) {
        // isNull is true both for a missing key and for an explicit null.
        if (jsonObject == null || jsonObject.isNull(key)) {
            return null;
        }
        // optString turns a non-string value into text, so 5 comes back as "5".
        return jsonObject.optString(key);
    }

    /**
     * @return the field as a string
     * @throws MembershipException when it is missing, JSON null or empty
     */
    public static String getRequiredField(JSONObject jsonObject, String key) throws MembershipException {
        String value = getOptionalField(jsonObject, key);
        // Unlike getOptionalField, an empty string counts as missing here.
        if (value == null || value.length() == 0) {
            throw new MembershipException("Missing required field: " + key);
        }
        return value;
    }

    /**
     * @return the field as an int
     * @throws MembershipException when it is missing or not a number
     */
    public static int getIntResult(JSONObject jsonObject, String key) throws MembershipException {
        if (jsonObject == null || jsonObject.isNull(key)) {
            throw new MembershipException("Missing required field: " + key);
        }
        try {
            // getInt also takes a numeric string such as "7", and truncates 7.9 to 7.
            return jsonObject.getInt(key);
        } catch (JSONException e) {
            throw new MembershipException("Invalid number in field: " + key);
        }
    }
}
