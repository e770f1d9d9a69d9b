/*
 * Builds the JSON request body that HttpTransport POSTs. The body holds the requested response
 * type, the default locale, package name, short-name resource, app version, OS and its version,
 * and device class. It also holds an sdks object that maps each SDK's package name to its version.
 */
package com.yahoo.android.yconfig.internal.transport;

import android.content.Context;
import android.os.Build;

import com.yahoo.android.yconfig.R;
import com.yahoo.android.yconfig.internal.SdkInfo;
import com.yahoo.android.yconfig.internal.utils.DeviceUtils;
import com.yahoo.mobile.client.share.apps.ApplicationCore;
import com.yahoo.mobile.client.share.logging.Log;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ParameterProvider {

    /**
     * Determine the response from the experiment backend that the consumer of this library
     * wants. assigned returns only those experiments that are assigned to the client,
     * while all returns full set of experiments.
     */
    public enum ResponseType {
        ASSIGNED("assigned"),
        ALL("all");

        private final String val;

        ResponseType(String val) {
            this.val = val;
        }

        /**
         * Returns the wire value, which getBody sends as responseType.
         */
        public String toString() {
            return this.val;
        }
    }

    private final Context mContext;
    private final List<SdkInfo> mSdkInfo;
    private final ResponseType mResponseType;

    public ParameterProvider(Context context, List<SdkInfo> sdkInfo) {
        this(context, sdkInfo, ResponseType.ASSIGNED);
    }

    /**
     * The context is read on every getBody call; sdkInfo may be null, which gives an empty sdks
     * object.
     */
    public ParameterProvider(Context context, List<SdkInfo> sdkInfo, ResponseType responseType) {
        mContext = context;
        mSdkInfo = sdkInfo;
        mResponseType = responseType;
    }

    public String getBody() {

        JSONObject root = new JSONObject();
        try {

            root.put("responseType",
                    mResponseType.toString());
            root.put("locale",
                    Locale.getDefault().toString());
            root.put("appId",
                    mContext.getPackageName());
            root.put("shortName",
                    mContext.getString(R.string.PROPERTY_SHORTNAME));
            root.put("appVersion",
                    ApplicationCore.makeVersionString(mContext));
            root.put("os","Android");
            root.put("osVersion",
                    Build.VERSION.RELEASE);
            root.put("deviceType",
                    DeviceUtils.isTablet(mContext) ? "tablet" : "smartphone");
            JSONObject sdks = new JSONObject();
            if (mSdkInfo != null) {
                for (SdkInfo sdk : mSdkInfo) {
                    JSONObject sdkProperty = new JSONObject();
                    sdkProperty.put("version", sdk.getVersion());
                    // Keyed by package name, so two entries with the same package keep only the
                    // later one; one SDK gives e.g. "sdks":{"pkg":{"version":"1.0"}}.
                    sdks.put(sdk.getPackageName(), sdkProperty);
                }
            }
            root.put("sdks", sdks);
        } catch (JSONException e) {
            Log.e("YCONFIG", "ParameterProvider error", e);
        }

        return root.toString();
    }
}
