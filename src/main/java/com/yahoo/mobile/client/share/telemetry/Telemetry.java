package com.yahoo.mobile.client.share.telemetry;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.yahoo.mobile.client.android.snoopy.YSNSnoopy;
import com.yahoo.mobile.client.share.logging.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Telemetry utility methods
 */
public class Telemetry {

    private static final String TAG = "Telemetry";
    private static final String VERSION_STRING = "0.3";

    /**
     * Encapsulates basic interface to get Network type
     * @return (String) network type value
     */
    public static String getNetworkType(Context p_context) {
        // Stays "unknown" when no context is given or no active network is reported;
        // networkTypeName maps a null NetworkInfo to "unknown".
        String networkType = "unknown";

        if (p_context == null) {
            return networkType;
        }

        ConnectivityManager connMgr = (ConnectivityManager) p_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connMgr.getActiveNetworkInfo();

        return networkTypeName(activeNetInfo);
    }

    /**
     * Log a network communication
     * @param p_name The event name.
     * @param p_startTimeMilliseconds The start time in milliseconds of the network request.
     * @param p_durationMilliseconds The duration of the network request.
     * @param p_url url request
     * @param p_bytesReceived Bytes received
     * @param p_httpStatus HTTP status code
     * @param p_retries Number of retries
     * @param p_networkType The network type
     */
    public static void logNetworkCommunicationTime(
            String p_name,
            long p_startTimeMilliseconds,
            long p_durationMilliseconds,
            String p_url, long p_bytesReceived,
            String p_httpStatus,
            int p_retries,
            String p_networkType
    ) {
        // Delegates with null session and request ids, so "sid" and "rid" are left out of the
        // payload.
        logNetworkCommunicationTime(null, null, p_name, p_startTimeMilliseconds, p_durationMilliseconds, p_url, p_bytesReceived, p_httpStatus, p_retries, p_networkType);
    }

    /**
     * Log a network communication
     * @param p_sessionId The session id, omitted when null
     * @param p_requestId The request id, omitted when null
     * @param p_name The event name.
     * @param p_startTimeMilliseconds The start time in milliseconds of the network request.
     * @param p_durationMilliseconds The duration of the network request.
     * @param p_url url request
     * @param p_bytesReceived Bytes received
     * @param p_httpStatus HTTP status code
     * @param p_retries Number of retries
     * @param p_networkType The network type
     */
    public static void logNetworkCommunicationTime(
            String p_sessionId,
            String p_requestId,
            String p_name,
            long p_startTimeMilliseconds,
            long p_durationMilliseconds,
            String p_url,
            long p_bytesReceived,
            String p_httpStatus,
            int p_retries,
            String p_networkType
    ) {
        // Every numeric field is stored as a string, so consumers see "dur":"250" and not
        // "dur":250.
        JSONObject logParamsJson = new JSONObject();
        try {
            if (p_sessionId != null) {
                logParamsJson.put("sid", p_sessionId);
            }
            if (p_requestId != null) {
                logParamsJson.put("rid", p_requestId);
            }
            logParamsJson.put("ver", Telemetry.VERSION_STRING);
            logParamsJson.put("name", p_name);
            logParamsJson.put("stms", String.valueOf(p_startTimeMilliseconds));
            logParamsJson.put("dur", String.valueOf(p_durationMilliseconds));
            logParamsJson.put("url", p_url);
            logParamsJson.put("bytes_recv", String.valueOf(p_bytesReceived));
            logParamsJson.put("httpstatus", p_httpStatus);
            logParamsJson.put("retries", String.valueOf(p_retries));
            logParamsJson.put("nwt", p_networkType);
        } catch (JSONException e) {
            com.yahoo.mobile.client.share.logging.Log.e("Telemetry", "Error encoding Telemetry", e);
            return;
        }
        YSNSnoopy.getInstance().logTelemetry(YSNSnoopy.YSNTelemetryEventType.YSNTelemetryEventTypeNetworkComm, logParamsJson.toString());
        // The debug echo happens after the event is handed off, so logging level never affects
        // what is recorded.
        if (Log.sLogLevel <= 5) {
            Log.d(TAG, logParamsJson.toString());
        }
    }

    public static String networkTypeName(NetworkInfo p_netInfo) {

        final String unknown = "unknown";
        String netTypeName = unknown;
        // A network that is only connecting still counts; anything else, including null, reports
        // "unknown".
        boolean isConnected = p_netInfo != null && p_netInfo.isConnectedOrConnecting();

        if (isConnected) {

            int majorType = p_netInfo.getType();

            switch (majorType) {
                case ConnectivityManager.TYPE_MOBILE:
                    // Mobile links report the subtype name, so values such as "LTE" or "HSPA" come
                    // from the platform and are not normalized.
                    netTypeName = p_netInfo.getSubtypeName();
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    netTypeName = "wifi";
                    break;
                case ConnectivityManager.TYPE_WIMAX:
                    netTypeName = "wwan";
                    break;
                default:
                    // Bluetooth and ethernet type constants are only compared on API levels that
                    // define them; older devices with other types fall through to "unknown".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                        if (majorType == ConnectivityManager.TYPE_BLUETOOTH) {
                            netTypeName = "bluetooth";
                        } else if (majorType  ==   ConnectivityManager.TYPE_ETHERNET) {
                            netTypeName = "ethernet";
                        }
                    }
                    break;
            }
        }

        return netTypeName;
    }

    /**
     * Log a duration event
     * @param p_elapsedMilliseconds The event duration in milliseconds.
     */
    public static void logDurationEvent(String p_eventName, long p_elapsedMilliseconds, String p_networkType, Map<String ,String> p_customParams) {
        JSONObject logParamsJson = new JSONObject();
        try {
            logParamsJson.put("ver", VERSION_STRING);
            logParamsJson.put("name", p_eventName);
            logParamsJson.put("dur", String.valueOf(p_elapsedMilliseconds));
            // Unlike the network event, a null network type omits "nwt" instead of writing a null
            // value.
            if (p_networkType != null) logParamsJson.put("nwt", p_networkType);
            if (p_customParams != null) {
                for (Map.Entry<String, String> entry : p_customParams.entrySet()) {
                    // Custom keys get a "c-" prefix so they cannot overwrite the fixed fields; a
                    // custom key "ver" becomes "c-ver".
                    logParamsJson.put("c-" + entry.getKey(), entry.getValue());
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error encoding Telemetry", e);
            return;
        }
        YSNSnoopy.getInstance().logTelemetry(YSNSnoopy.YSNTelemetryEventType.YSNTelemetryEventTypeTimeable, logParamsJson.toString());
        if (Log.sLogLevel <= 5) Log.d(TAG, logParamsJson.toString());
    }
}
