/*
 * Holds the two logout flags and the device id for a logout request, and serializes them to a JSON
 * string with the keys "force", "signOutFromApp" and "deviceId".
 */
package com.yahoo.mobile.client.share.account.model;

import com.yahoo.mobile.client.share.account.util.JSONHelper;

import org.json.JSONObject;

public class LogoutPostBody {
    private String mDeviceId;
    private boolean mIsForceLogout;
    private boolean mIsLogoutFromApp;

    public LogoutPostBody(boolean isForceLogout, boolean isLogoutFromApp, String deviceId){
        mIsForceLogout = isForceLogout;
        mIsLogoutFromApp = isLogoutFromApp;
        // A null device id throws an IllegalArgumentException, but an empty one is accepted.
        if (deviceId == null) {
            throw new IllegalArgumentException("Device id can not be null");
        }
        mDeviceId = deviceId;
    }

    /**
     * A new JSONObject is built on every call, so the string always reflects the values fixed at
     * construction.
     */
    public String toJson() {
        JSONObject jsonObjectResult = new JSONObject();
        JSONHelper.writeJONObject(jsonObjectResult, "force", mIsForceLogout);
        JSONHelper.writeJONObject(jsonObjectResult, "signOutFromApp", mIsLogoutFromApp);
        JSONHelper.writeJONObject(jsonObjectResult, "deviceId", mDeviceId);
        return jsonObjectResult.toString();
    }
}
