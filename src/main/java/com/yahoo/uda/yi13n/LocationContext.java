/*
 * Copies the coordinates, accuracy and time of a Location into final fields. It round-trips them
 * through JSON under the short keys lat, lon, acc and ts.
 */
package com.yahoo.uda.yi13n;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

// One location fix: latitude, longitude, accuracy in meters and the time of the fix
public class LocationContext {
	private final double latitude;
	private final double longitude;
	private final float accuracy;
	private final long time;

	public LocationContext(Location location) {
		this(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getTime());
	}

	private LocationContext(double latitude, double longitude, float accuracy, long time) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
		this.time = time;
	}

	public JSONObject toJSON() {
		JSONObject o = new JSONObject();
		try {
			// put throws for NaN or infinite doubles; the catch then returns the object without
			// that key and any keys after it.
			o.put("lat", latitude);
			o.put("lon", longitude);
			o.put("acc", (double) accuracy);
			o.put("ts", time);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o;
	}

	public static LocationContext makeLocationContext(JSONObject o) {
		// Missing keys read as NaN for the doubles and 0 for the time, so a partial object still
		// builds a context.
		return new LocationContext(o.optDouble("lat"), o.optDouble("lon"), (float) o.optDouble("acc"), o.optLong("ts"));
	}
}
