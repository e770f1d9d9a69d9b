package com.yahoo.uda.yi13n;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Gives events the device's last known location, once location tracking is on.
 */
public class LocationTracker {

	private static final LocationTracker instance = new LocationTracker();

	/**
	 * Volatile so that a flag set on one thread is seen by the threads that build events.
	 */
	private volatile boolean trackingEnabled = false;

	private LocationTracker() {
	}

	public static LocationTracker getInstance() {
		return instance;
	}

	public void setLocationTrackingFlag(boolean enabled) {
		trackingEnabled = enabled;
	}

	/**
	 * The newest last known fix of any provider, or null when tracking is off, there is no fix or
	 * the app may not read locations.
	 */
	public LocationContext getLastLocation() {
		// The context is read from YI13N on each call and is null until it is set there.
		Context context = YI13N.getInstance().appContext;
		if (!trackingEnabled || context == null) {
			return null;
		}
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return null;
		}
		Location newest = null;
		try {
			// Only enabled providers are asked.
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				// Picks the newest fix by time, not the most accurate one: a recent coarse fix
				// wins over an older precise one.
				if (location != null && (newest == null || location.getTime() > newest.getTime())) {
					newest = location;
				}
			}
		} catch (SecurityException e) {
			// Reading locations without permission throws SecurityException; that is treated as
			// having no fix.
			return null;
		}
		return newest == null ? null : new LocationContext(newest);
	}

	public void annotateLocation(Event event) {
		event.annotateLocation();
	}
}
