/*
 * Stand-in for Google Play Services (not served by any registry): the services are taken as present,
 * backed by the other stand-ins in this package tree.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        // SUCCESS on every device, unlike the real check.
        return ConnectionResult.SUCCESS;
    }
}
