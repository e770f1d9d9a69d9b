/*
 * Backs the cookie jar with an app-private SharedPreferences file named yconfig_cookie_store,
 * opened once when the jar is constructed.
 */
package com.yahoo.android.yconfig.internal.transport.cookie;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesCookieJar implements CookieJar {

    SharedPreferences mStore;

    public SharedPreferencesCookieJar(Context context) {
        mStore = context.getSharedPreferences("yconfig_cookie_store", Context.MODE_PRIVATE);
    }

}
