/*
 * Resolves a default value for a property from two sources set from outside: first the variant's
 * own values, then a feature JSON object grouped by the property's domain. A value from the
 * variant always wins, and the feature lookup runs only when the variant has none.
 */
package com.yahoo.android.yconfig.internal;

import com.yahoo.mobile.client.share.logging.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * This class allows Config instances to retrieve default values from a local default_config
 * JSON file.
 * 
 **/

public class DefaultConfig {
    private Variant variant;
    private Feature feature;

    public void setVariant(Variant variant) {
        this.variant = variant;
    }

    public void setFeature(Feature feature) {
        this.feature = feature;
    }

    // get the default property value
    public  String get(PropertyKey property) {
        String value = null;
        // A variant must be set before anything is looked up; with a null variant the result is
        // null even when a feature is present.
        if (property != null && variant != null) {
            value =  variant.get(property);
            if (value == null && feature != null) {
                JSONObject dict = feature.getFeatureJson();
                if (dict != null) {
                    try {
                        JSONObject dictioanry = dict.optJSONObject(property.getDomain());
                        if (dictioanry != null) {
                            // JSONObject.get throws JSONException for an absent key, so a missing
                            // key inside an existing domain is logged and the method returns null.
                            Object val = dictioanry.get(property.getKey());
                            value = val == null ? value : val.toString();
                        }
                    } catch (JSONException e) {
                        Log.w("YCONFIG", "JSON Error : " , e.getMessage());
                    }
                }
            }
        }
        return value;
    }



}
