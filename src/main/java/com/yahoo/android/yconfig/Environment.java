/*
 * Maps each environment to a string resource holding its base URL and to a short name; getUrl
 * reads that resource through the given context and, in debug mode, appends two query parameters.
 */
package com.yahoo.android.yconfig;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

public enum Environment {
    PRODUCTION(R.string.TRAFFIC_SPLITTER_URL_PRODUCTION, "prod"),
    STAGING(R.string.TRAFFIC_SPLITTER_URL_STAGING, "dogfood"),
    DEV(R.string.TRAFFIC_SPLITTER_URL_DEV, "dev");
    
    private int baseUrlResId;
    private String environmentName;
    
    Environment(int resId, String envName) {
        this.baseUrlResId = resId;
        this.environmentName = envName;
    }
    
    public String getUrl(boolean isDebugMode, Context mAppContext) {
        Log.d("YCONFIG", "getURL:" + mAppContext.getString(baseUrlResId));
        Uri.Builder parameterizedUrlBuilder = Uri.parse(mAppContext.getString(baseUrlResId)).buildUpon();

        if (isDebugMode) {
            parameterizedUrlBuilder.appendQueryParameter("yhldebug", "3");
            parameterizedUrlBuilder.appendQueryParameter("expdebug", "1");
        }
        // buildUpon starts from the parsed resource URI, so any query already in that URI is kept
        // ahead of the appended debug parameters.
        return parameterizedUrlBuilder.build().toString();
    }

    public String getEnvironmentName() {
        return environmentName;
    }
}
