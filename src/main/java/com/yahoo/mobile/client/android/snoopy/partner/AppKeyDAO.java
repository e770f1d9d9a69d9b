package com.yahoo.mobile.client.android.snoopy.partner;

import android.content.Context;

/**
 * Reads the partner and installation keys stored for the app, in the partner preferences that
 * also hold the install referrer.
 */
final class AppKeyDAO {

	private static final String PREFS_NAME = "com.yahoo.mobile.client.android.snoopy.partner";

	private AppKeyDAO() {
	}

	/**
	 * @return the value stored under prefix + key, or null when there is none
	 */
	static String readString(Context context, String prefix, String key) {
		// Prefix and key are joined with nothing between them, so prefix "a" with key "bc" reads
		// the same entry as prefix "ab" with key "c".
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(prefix + key, null);
	}
}
