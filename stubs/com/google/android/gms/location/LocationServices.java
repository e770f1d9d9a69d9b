/*
 * Stand-in for Google Play Services (not served by any registry): the fused location provider
 * answers from the platform's LocationManager, with the newest last known fix of the enabled
 * providers (null if there is none).
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            Location newest = null;
            try {
                for (String provider : manager.getProviders(true)) {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                        newest = location;
                    }
                }
            } catch (SecurityException e) {
                // A missing location permission gives null here; the real provider throws
                // SecurityException.
                return null;
            }
            return newest;
        }
    };

    private LocationServices() {
    }
}
