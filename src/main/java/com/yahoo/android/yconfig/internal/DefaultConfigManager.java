/*
 * Reads default_config.json through a transport once, at construction, and fills the supplied
 * DefaultConfig. The payload's "experiments" object becomes a variant named "default", and the
 * whole payload is turned into a Feature by the parser with the ConfigProcessor. getDefaultConfig
 * hands back that same instance, so what was loaded here is what DefaultConfig.get answers from.
 */
package com.yahoo.android.yconfig.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.yahoo.android.yconfig.internal.featureconfig.ConfigProcessor;
import com.yahoo.android.yconfig.internal.transport.Transport;
import com.yahoo.android.yconfig.internal.transport.TransportFactory;
import com.yahoo.mobile.client.share.logging.Log;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * 
 * This class manages the loading and access of default configurations from disk
 * JSON file.
 * 
 **/

public class DefaultConfigManager {

    private TransportFactory mTransportFactory;
    private DefaultConfig mDefaultConfig;
    private ConfigProcessor mConfigProcessor;

    public DefaultConfigManager(final Context appContext,ConfigProcessor configProcesoor, DefaultConfig defaultConfig) {
        this.mConfigProcessor=configProcesoor;
        mTransportFactory= new TransportFactory(appContext);
        mDefaultConfig=defaultConfig;
        // Loading happens inside the constructor, so the DefaultConfig is filled, or left unset on
        // failure, before any caller can reach it.
        loadDefaultAppConfig();
    }

    // load the default app config into memory
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void loadDefaultAppConfig() {

        InputStream is = null;
        boolean close = false;
        // run() is invoked directly rather than handed to another thread, and its error is checked
        // right after it.
        Transport defaultConfigTransport = mTransportFactory.createTransport("default_config.json", null);
        defaultConfigTransport.run();
        
        // On a transport error nothing is set, so DefaultConfig.get keeps returning null for every
        // property.
        if (defaultConfigTransport.getError() == null) {
            try {
                Parser parser= new Parser();
                JSONObject customData=defaultConfigTransport.getJsonPayload().getJSONObject("experiments");
                // The variant is set before the feature is parsed, so a failure in the feature
                // step still leaves the default variant in place. If "experiments" is missing,
                // getJSONObject throws first and nothing is set.
                mDefaultConfig.setVariant(parser.parseVariant("default",customData));
                JSONObject feature=parser.parseFeatureJson(mConfigProcessor, defaultConfigTransport.getPayload());
                Feature feat = new Feature(feature);
                mDefaultConfig.setFeature(feat);
            } catch (Exception e) {
               Log.w("YCONFIG", "Invalid json format in default config file.", e);
            } finally {
                try {
                    if (close) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public DefaultConfig getDefaultConfig(){
        return this.mDefaultConfig;
    }

}
