/*
 * Receives GoogleApiClient connection callbacks and forwards the device's last known location to a
 * LocationAvailableCallback. setApiClient must be called before the client connects, because
 * onConnected queries the stored client. On connect, the location is read only when
 * locationEnabled was true at construction and fine or coarse location permission is granted. A
 * suspended connection pushes null to the callback, and a failed connection is only logged.
 * getLastLocation returns whatever value was last cached.
 */
package com.yahoo.presto.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.yahoo.presto.utils.Log;

/**
 * This class is responsible to connect to Google API.
 */
public class GoogleApiConnectionListener  implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener  {

    private static final String TAG = GoogleApiConnectionListener.class.getSimpleName();

    /**
     * Fixed at construction; when false, onConnected only logs and the callback is not called.
     */
    private boolean locationEnabled = false;
    private Location mLastLocation = null;
    private GoogleApiClient mApiClient;
    private LocationAvailableCallback callback;
    /**
     * Used only for the permission checks in onConnected.
     */
    private Context mContext;

    /**
     * Constructor.
     */
    public GoogleApiConnectionListener (Context context,
                                        boolean locationEnabled,
                                        LocationAvailableCallback callback) {
        mContext = context;
        this.locationEnabled = locationEnabled;
        this.callback = callback;
    }

    public void  setApiClient(GoogleApiClient client) {
        mApiClient = client;

    }

    /**
     * Location permissions granted, retrieve current location of device.
     * We could get null if there is no last known location.
     */
    public void onConnected(Bundle dataBundle) {
            Log.d(TAG, "GoogleApi onConnected called");
            if (locationEnabled) {
                // The location is skipped only when both permissions are missing; either fine or
                // coarse alone is enough.
                if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Here the callback is not called and the cached location keeps its earlier
                    // value.
                    Log.i(TAG, "GoogleApi does not have location permissions ");

                } else {
                    Log.d(TAG, "GoogleApi updating locations");
                    // The result, possibly null, is cached for getLastLocation before it is handed
                    // to the callback.
                    mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mApiClient);
                    callback.updateLocation(mLastLocation);
                    Log.d(TAG, "GoogleApi locations " + mLastLocation);
                }
            }
    }

    /**
     * Called when the Location Services connection is suspended (disconnected).
     */
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "GoogleApi onConnectionSuspended called");
        // After this, getLastLocation also returns null until a later connect with permission
        // succeeds.
        mLastLocation = null;
        callback.updateLocation(mLastLocation);

    }

    /**
     * Called when the location connection failed.
     */
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // The cached location and the callback are left untouched here.
        Log.d(TAG, "GoogleApi onConnectionFailed called");
    }

    public Location getLastLocation() {
        return mLastLocation;
    }

    /**
     * provides an interface to the Location Client application
     */
    public interface LocationAvailableCallback {
        /**
         * updates last known location.
         */
        void updateLocation(Location location);
    }
}
