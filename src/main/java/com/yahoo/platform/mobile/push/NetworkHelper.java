/*
 * Two static checks over ConnectivityManager. networkAvailable reports whether the active network
 * is connected. checkNetworkChange keeps the last seen network type and Wi-Fi SSID in static
 * fields shared by every caller in the process, and returns true when the connection should be
 * re-established: the first network after none, a type switch once the old network is fully
 * disconnected, or a move to a different Wi-Fi SSID. Both return false when a background caller
 * finds background data disabled.
 */
package com.yahoo.platform.mobile.push;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

// NetworkHelper to check network related information.
public class NetworkHelper {

    /**
     * -1 means no network is recorded, so the next active network counts as the first.
     */
    static int
        currentType = -1;
    /**
     * null whenever the recorded type is not Wi-Fi or its SSID could not be read.
     */
    static String
        currentWifiSSID;
    public static boolean networkAvailable(Context context, boolean isBackground) {
        boolean rc = false;
        ConnectivityManager cmManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cmManager == null) {
            if (Log.sLevel <= Log.ERROR)
                Log.e("NetworkHelper", "networkAvailable() - can not get service!");
        } else if (isBackground && !cmManager.getBackgroundDataSetting()) {
            if (Log.sLevel <= Log.ERROR)
                Log.e("NetworkHelper", "networkAvailable() - do not allow back ground data connection!");
        } else {
            NetworkInfo activeNetwork = cmManager.getActiveNetworkInfo();
            // A network that is present but not connected, for example while still connecting,
            // counts as unavailable.
            if (activeNetwork != null && activeNetwork.isConnected()) {
                if (Log.sLevel <= Log.INFO)
                    Log.i("NetworkHelper", "networkAvailable() - active network type : " + activeNetwork.getTypeName());
                rc = true;
            } else {
                if (Log.sLevel <= Log.ERROR)
                    Log.e("NetworkHelper", "networkAvailable() - no active network!");
            }
        }
        return rc;
    }
    
    public static boolean checkNetworkChange(Context context, boolean isBackground) {
        boolean rc = false;
        ConnectivityManager cmManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cmManager == null) {
            if (Log.sLevel <= Log.ERROR)
                Log.e("NetworkHelper", "checkNetworkChange() - can not get service!");
        } else if (isBackground && !cmManager.getBackgroundDataSetting()) {
            if (Log.sLevel <= Log.ERROR)
                Log.e("NetworkHelper", "checkNetworkChange() - do not allow back ground data connection!");
        } else {
            NetworkInfo activeNetwork = cmManager.getActiveNetworkInfo();
            // Losing the active network resets both fields, so the next call that sees any network
            // takes the first-network branch and returns true.
            if (activeNetwork == null) {
                if (Log.sLevel <= Log.ERROR)
                    Log.e("NetworkHelper", "checkNetworkChange() - no active network!");
                currentType = -1;
                currentWifiSSID = null;
            } else {
                int oldType, type;
                oldType = currentType;
                type = activeNetwork.getType();
                if (Log.sLevel <= Log.DEBUG)
                    Log.d("NetworkHelper", "checkNetworkChange() - oldType=" + oldType + ", type=" + type);
                WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                // Example: after a reset, Wi-Fi becomes active, so TYPE_WIFI and its SSID are
                // recorded and the method returns true.
                if (oldType == -1) {
                    currentType = type;
                    if (currentType == ConnectivityManager.TYPE_WIFI) {
                    	WifiInfo mInfo = mWifiManager.getConnectionInfo();
                    	currentWifiSSID = mInfo.getSSID();
                    } else {
                    	currentWifiSSID = null;
                    }
                    if (Log.sLevel <= Log.DEBUG)
                        Log.d("NetworkHelper", "checkNetworkChange() - first network type switch, so need to restart notification handler!");
                    rc = true;
                } else if (oldType != type) {
                	// Example: Wi-Fi is recorded and mobile is now active. If Wi-Fi's NetworkInfo
                	// is missing or DISCONNECTED, mobile is adopted; otherwise the call returns
                	// false with state unchanged, so a later call checks the switch again.
                	NetworkInfo oldNetwork = cmManager.getNetworkInfo(oldType);
                	if (oldNetwork == null || oldNetwork.getState() == NetworkInfo.State.DISCONNECTED) {
                		currentType = type;
                	} else {
                        // Old network still not disconnected, no change yet.
                        return rc;
                	}
                    if (currentType == ConnectivityManager.TYPE_WIFI) {
                    	WifiInfo mInfo = mWifiManager.getConnectionInfo();
                    	if (mInfo != null) {
	                    	currentWifiSSID = mInfo.getSSID();
                    	} else {
                    		currentWifiSSID = null;
                    	}
                    } else {
                    	currentWifiSSID = null;
                    }
                    if (Log.sLevel <= Log.DEBUG)
                        Log.d("NetworkHelper", "checkNetworkChange() - network type switch, so need to restart notification handler! currentType:" + currentType);
                    rc = true;
                } else if (currentWifiSSID != null && type == ConnectivityManager.TYPE_WIFI){
                    WifiInfo mInfo = mWifiManager.getConnectionInfo();
                    String wifiSSID = mInfo.getSSID();
                    if (Log.sLevel <= Log.DEBUG)
                        Log.d("NetworkHelper", "checkNetworkChange() - currentWifiSSID=" + currentWifiSSID + ", wifiSSID=" + wifiSSID);
                    // A null SSID is not treated as a change, so the recorded SSID stays.
                    if (wifiSSID != null && !wifiSSID.equals(currentWifiSSID)) {
                    	currentType = type;
                    	currentWifiSSID = wifiSSID;
                        rc = true;
                        if (Log.sLevel <= Log.DEBUG)
                            Log.d("NetworkHelper", "checkNetworkChange() - network wifi switch, so need to restart notification handler! currentType:" + currentType);
                    }
                }
            }
        }
        return rc;
    }
}
