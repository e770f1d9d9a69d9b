/*
 * Holds an app ID, a version and an optional device ID, converts them to and from JSON under keys
 * a, v and d, and orders two instances by version.
 */
package com.yahoo.platform.mobile.push;

import org.json.JSONException;
import org.json.JSONObject;

class AppInfo {
    public String mAppID = null;
    public int mVersion = 0;
    public String mDevID = null;

    public AppInfo(String id, int ver) {
        mAppID = id;
        mVersion = ver;
    }

    public AppInfo(String id, int ver, String devID) {
        mAppID = id;
        mVersion = ver;
        mDevID = devID;
    }

    public String serialize() {
        String s = "";
        try {
            JSONObject jsono = new JSONObject();
            jsono.put("a", mAppID);
            jsono.put("v", mVersion);
            // org.json drops a key whose value is null, so a missing device ID leaves d out of the
            // string.
            jsono.put("d", mDevID);
            s = jsono.toString();
        } catch (JSONException e) {
            if (Log.sLevel <= 6) {
                Log.e("AppInfo", e.toString());
            }
        }
        return s;
    }

    public static AppInfo deserialize(String str) {
        String appID = null;
        int version = 0;
        String devID = null;

        try {
            JSONObject jsono = new JSONObject(str);
            appID = jsono.getString("a");
            version = jsono.getInt("v");
            // If d is absent, getString throws after appID and version are already set, so the
            // two-argument constructor is used below.
            devID = jsono.getString("d");
        } catch (JSONException e) {
            if (Log.sLevel <= 3) {
                Log.d("AppInfo", e.toString());
            }
        } catch (Exception e) {
            if (Log.sLevel <= 6) {
                Log.e("AppInfo", e.toString());
            }
        }
        if (null != devID && null != appID) {
            return new AppInfo(appID, version, devID);
        }
        if (null != appID) {
            return new AppInfo(appID, version);
        }
        // Input that fails to parse, including null, or that lacks a, gives null.
        return null;
    }

    /**
     * True when this has the greater version, or the same version and an ID that sorts lower. For
     * example, this ("x", 3) against ("y", 3) gives true because "y".compareTo("x") is positive.
     */
    public boolean higherVersion(AppInfo wapp) {
        if (wapp.mVersion < mVersion) {
            return true;
        } else if (wapp.mVersion == mVersion) {
            return (wapp.mAppID.compareTo(mAppID) > 0);
        }
        return false;
    }

    public boolean sameVersion(AppInfo wapp) {
        return wapp.mVersion == mVersion && wapp.mAppID.equals(mAppID);
    }
}
