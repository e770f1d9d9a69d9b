/*
 * Parses the feature config JSON string with the ConfigProcessor and stores the result in the
 * supplied Feature, which getFeatureConfigDictionary then returns.
 */
package com.yahoo.android.yconfig.internal;

import com.yahoo.android.yconfig.internal.featureconfig.ConfigProcessor;
import com.yahoo.mobile.client.share.logging.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FeatureConfigManager {
    private Feature mFeature;

    public FeatureConfigManager(ConfigProcessor configProcessor ,String featureConfigJsonFile, Feature feature) {
        JSONObject featureJson = null;
        Parser parser= new Parser();
            try {
                // A null string skips parsing but still runs setFeatureJson(null), which clears
                // any JSON the Feature held.
                if(featureConfigJsonFile != null) {
                    featureJson = parser.parseFeatureJson(configProcessor,featureConfigJsonFile);
                }
                // The field is assigned only after parsing succeeds, so if the parse throws, the
                // given Feature is left unchanged and getFeatureConfigDictionary returns null.
                mFeature = feature;
                mFeature.setFeatureJson(featureJson);
            } catch (IOException e) {
                Log.w("YCONFIG", "IO Exception" ,e);
            } catch (JSONException e) {
                Log.w("YCONFIG", "JSON Exception" , e);
            } catch (Exception e) {
                Log.w("YCONFIG", "Exception" , e);
            }
    }

    public Feature getFeatureConfigDictionary(){
        return mFeature;
    }
 }
