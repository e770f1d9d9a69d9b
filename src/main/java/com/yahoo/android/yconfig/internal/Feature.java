/*
 * Holds the current feature JSON plus a second, separate one. Only the getters are synchronized on
 * the instance, and neither setter touches the other field.
 */
package com.yahoo.android.yconfig.internal;

import org.json.JSONObject;

public class Feature {
    private JSONObject mFeatureJson;
    private JSONObject mNewFeatureJson;

    public Feature(JSONObject featureJson){
        this.mFeatureJson=featureJson;
    }

    public Feature() {

    }

    public synchronized JSONObject getFeatureJson() {
        return mFeatureJson;
    }

    public synchronized JSONObject getNewFeatureJson() {
        return mNewFeatureJson;
    }

    public void setFeatureJson(JSONObject jsonObject) {
        mFeatureJson=jsonObject;
    }

    public void setNewFeatureJson(JSONObject jsonObject) {
        mNewFeatureJson=jsonObject;
    }
}
