package com.yahoo.presto.networking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.yahoo.mobile.client.share.telemetry.Telemetry;

/**
 * The device's network connection.
 */
public final class ConnectionManager {

    private ConnectionManager() {
    }

    /**
     * True while the active network is connected.
     */
    public static boolean isConnected(Context context) {
        // getSystemService may give null; that case counts as not connected.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the answer is false.
        NetworkInfo active = manager == null ? null : manager.getActiveNetworkInfo();
        return active != null && active.isConnected();
    }

    /**
     * The active network's type name as telemetry reports it ("unknown" without one).
     */
    public static String getNetworkType(Context context) {
        return Telemetry.getNetworkType(context);
    }
}
