/*
 * Obtains the device's advertising ID and limit-ad-tracking flag from Google Play services and
 * caches them in static fields shared by all callers. setAdvertiserID is the entry point: off the
 * main thread it retrieves at once, on the main thread it hands the work to a single background
 * thread, and either way it reports the ID to a callback. Retrieval checks service availability
 * before the first fetch and simply refreshes after that, all under adInfoLock so fetches never
 * overlap. Failures are logged when console logging is on and leave the cached values as they
 * were.
 */
package com.yahoo.uda.yi13n;

import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class GooglePlayWrapper {
    /**
     * Holds the last info object returned by Google Play; while it is null, retrieveAdvertiserID
     * takes the path that checks availability first.
     */
    private static volatile AdvertisingIdClient.Info adInfo = null;
    /**
     * The cached ID handed to callers: it starts empty, refreshAdInfo overwrites it with whatever
     * ID comes back, and retrieveAdvertiserID overwrites it only with a non-empty one.
     */
    private static String advertiser_id = "";
    /**
     * Set from the limit-ad-tracking flag on each refresh that returns info, and stays false until
     * one does.
     */
    private static boolean gp_optout = false;
    private static Object adInfoLock = new Object();

    /**
     * There is one worker thread, so requests made from the main thread run one after another in
     * submission order.
     */
    private static ExecutorService mExecutor = Executors.newSingleThreadExecutor(new YI13NNamedThreadFactory("YI13NAdIdRetrivalThread-"));
    
    protected interface fetchAdvertiserIDCallback {
        public void onCompleted(String advertiserId);
    }

    /**
     * Fetches only when the availability check reports SUCCESS; any other status or any exception
     * is just logged, and adInfo stays unchanged.
     */
    private static void initGPAdClient() {
        YI13N yi13n = YI13N.getInstance();
        try {
            // check if Google Play is available
            int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(yi13n.appContext);
            if (statusCode == ConnectionResult.SUCCESS) {
                refreshAdInfo();
            } else {
                if (yi13n.getConsoleLoggingEnabled()) {
                    InternalLogger.log("Google Play: failed to connect to Google Play");
                }
            }
        } catch (Exception e) {
            if (yi13n.getConsoleLoggingEnabled()) {
                InternalLogger.log("Google Play: initGPAdClient causes Exception "
                        + e.getMessage());
            }
        }
    }

    /**
     * Returns true only for SUCCESS; every other status, and any exception, logs a matching
     * message and returns false.
     */
    protected static boolean servicesConnected() {
        boolean ret = true;
        YI13N yi13n = YI13N.getInstance();
        boolean logging = yi13n.getConsoleLoggingEnabled();
        try {
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(yi13n.appContext);
            if (ConnectionResult.SUCCESS == resultCode) {
                if (logging) {
                    InternalLogger.log("Google Play: Google Play service is available");
                }
            } else if (ConnectionResult.SERVICE_MISSING == resultCode) {
                ret = false;
                if (logging) {
                    InternalLogger.log("Google Play Error: Google Play service is missing");
                }
            } else if (ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED == resultCode) {
                ret = false;
                if (logging) {
                    InternalLogger.log("Google Play Error: Google Play service needs to be updated");
                }
            } else if (ConnectionResult.SERVICE_DISABLED == resultCode) {
                ret = false;
                if (logging) {
                    InternalLogger.log("Google Play Error: Google Play service is disabled");
                }
            } else if (ConnectionResult.SERVICE_INVALID == resultCode) { // 9
                ret = false;
                if (logging) {
                    InternalLogger.log("Google Play Error: Google Play service is invalid");
                }
            } else if (ConnectionResult.NETWORK_ERROR == resultCode) { // 7
                ret = false;
                if (logging) {
                    InternalLogger
                            .log("Google Play Error: Google Play service encounters network error");
                }
            } else if (ConnectionResult.INTERNAL_ERROR == resultCode) { // 8
                ret = false;
                if (logging) {
                    InternalLogger
                            .log("Google Play Error: Google Play service encounters internal error");
                }
            } else {
                ret = false;
                if (logging) {
                    InternalLogger
                            .log("Google Play Error: Google Play service encounters unknown error");
                }
            }
        } catch (Exception e) {
            ret = false;
            if (logging) {
                InternalLogger.log("Google Play Error: servicesConnected causes Exception "
                        + e.getMessage());
            }
        }
        return ret;
    }

    /**
     * A blocking call to Google Play, made under the lock so that adInfo, advertiser_id and
     * gp_optout are updated together. Every exception type is caught and only logged, so callers
     * never see a failure.
     */
    protected static void refreshAdInfo() {
        YI13N yi13n = YI13N.getInstance();
        try {
            synchronized (adInfoLock) {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(yi13n.appContext);
                if (adInfo != null) {
                    advertiser_id = adInfo.getId();
                    gp_optout = adInfo.isLimitAdTrackingEnabled();
                }
            }
            if (yi13n.getConsoleLoggingEnabled()) {
                InternalLogger.log("Google Play: successfully connected to Google Play");
            }
        } catch (SecurityException securityException) {
            if (yi13n.getConsoleLoggingEnabled()) {
                InternalLogger.log("Google Play: SecurityException " + securityException.getMessage());
            }
        } catch (IllegalStateException e) {
            if (yi13n.getConsoleLoggingEnabled()) {
                InternalLogger.log("Google Play: IllegalStateException " + e.getMessage());
            }
        } catch (IOException e) {
            if (yi13n.getConsoleLoggingEnabled()) {
                InternalLogger.log("Google Play: IOException " + e.getMessage());
            }
        } catch (GooglePlayServicesNotAvailableException e) {
            if (yi13n.getConsoleLoggingEnabled()) {
                InternalLogger.log("Google Play: GPServicesNotAvailableException " + e.getMessage());
            }
        } catch (GooglePlayServicesRepairableException e) {
            if (yi13n.getConsoleLoggingEnabled()) {
                InternalLogger.log("Google Play: GPServicesRepairableException " + e.getMessage());
            }
        } catch (Exception e) {
            if (yi13n.getConsoleLoggingEnabled()) {
                InternalLogger.log("Google Play: UnknownException " + e.getMessage());
            }
        }
    }

    /**
     * Returns the cached ID without contacting Google Play, turning null into an empty string.
     */
    public static String getAdvertiserID() {
        return ((advertiser_id != null) && (advertiser_id.length() > 0)) ? advertiser_id : "";
    }

    // retrieves the advertiser id off the main thread and reports it to the callback
    public static void setAdvertiserID(final fetchAdvertiserIDCallback callback) {
        // Off the main thread the retrieval blocks the caller, and the callback runs on that same
        // thread before this method returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            if(callback != null)
                callback.onCompleted(retrieveAdvertiserID());
        } else {
            try {
                mExecutor.execute(new Runnable() {
                   @Override
                   public void run() {
                       if (callback != null) {
                           callback.onCompleted(retrieveAdvertiserID());
                       }
                   }
                });
            } catch (RejectedExecutionException e) {
                // If the executor refuses the task, the callback gets the currently cached ID at
                // once, and that ID may be empty.
                if(callback != null)
                    callback.onCompleted(advertiser_id);
                if (YI13N.getInstance().getConsoleLoggingEnabled()) {
                    InternalLogger.log("Google Play: RejectedExecutionException " + e.getMessage());
                }
            }
        }
    }

    /**
     * Holds adInfoLock for the whole fetch; the lock taken inside refreshAdInfo is the same
     * monitor, and Java monitors are reentrant.
     */
    private static String retrieveAdvertiserID() {
        String id = "";
        synchronized (adInfoLock) {
            // The first call goes through the availability check, and later calls refresh
            // directly.
            if (adInfo == null) {
                initGPAdClient();
            } else {
                refreshAdInfo();
            }
            if (adInfo != null) {
                id = adInfo.getId();
                if (id == null) id = "";
            }
            // An empty result does not overwrite advertiser_id, so the previously cached ID is
            // returned instead.
            if ((id != null) && (id.length() > 0)) {
                advertiser_id = id;
            }
        }
        return advertiser_id;
    }

    /**
     * Reflects only the last refresh that returned info; no fetch is triggered here.
     */
    public static boolean getOptout() {
        return gp_optout;
    }

}
