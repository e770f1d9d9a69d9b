/*
 * Parses a push notification JSON string into flat fields: yid and topic from "meta", the alert
 * text from "data", and the paths, alias, flags, request id and expiry from "data.auth_info".
 * Required keys throw JSONException when absent, while "silent", "request_id" and "ack" are
 * optional and stay false or null when missing. The original string is kept and returned by
 * toString.
 */
package com.yahoo.mobile.client.share.account.model;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthNotificationInfo {
    private String mNotificationString;

    private String mUsername;
    private String mAlertMessage;
    private String mYid;
    private String mTopic;
    private boolean mSilent;
    private String mAuthPath;
    private String mYesPath;
    private String mNoPath;
    private Date mExpiryTime;
    private String mRequestId;
    private String mAckPath;

    public static AuthNotificationInfo fromJson(String notificationString) throws JSONException {
        AuthNotificationInfo info = new AuthNotificationInfo();
        info.mNotificationString = notificationString; // store the original notification string
        JSONObject jsonObject = new JSONObject(notificationString);
        info.mYid = jsonObject.getJSONObject("meta").getString("yid");
        info.mTopic = jsonObject.getJSONObject("meta").getString("topic");

        // Both "data" and its nested "auth_info" object are required, and every path below is read
        // from auth_info.
        JSONObject sJsonObj = jsonObject.getJSONObject("data").getJSONObject("auth_info");
        info.mAuthPath = sJsonObj.getString("path");

        if (sJsonObj.has("silent")) {
            info.mSilent = sJsonObj.getBoolean("silent");
        }

        if (sJsonObj.has("request_id")) {
            info.mRequestId = sJsonObj.getString("request_id");
        }

        info.mAlertMessage = jsonObject.getJSONObject("data").getString("alert");
        info.mYesPath = sJsonObj.getString("yes");
        info.mNoPath = sJsonObj.getString("no");

        info.mUsername = sJsonObj.getString("alias");

        // expiry_time is parsed as UTC with a literal trailing Z. A string in another format is
        // only logged and leaves mExpiryTime null, while a missing key still throws JSONException.
        SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            info.mExpiryTime = iso8601Format.parse(sJsonObj.getString("expiry_time"));
        } catch (ParseException e) {
            Log.e("AuthNotificationInfo", e.getLocalizedMessage());
        }

        if (sJsonObj.has("ack")) {
            info.mAckPath = sJsonObj.getString("ack");
        }

        return info;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getAlertMessage() {
        return mAlertMessage;
    }

    public String getYid() {
        return mYid;
    }

    public boolean isSilent() {
        return mSilent;
    }

    public String getAuthPath() {
        return mAuthPath;
    }

    public String getYesPath() {
        return mYesPath;
    }

    public String getNoPath() {
        return mNoPath;
    }

    public Date getExpiryTime() {
        return mExpiryTime;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public String getAckPath() {
        return mAckPath;
    }

    /**
     * Returns the raw notification text rather than a summary of the parsed fields.
     */
    @Override
    public String toString() {
        return mNotificationString;
    }
}
