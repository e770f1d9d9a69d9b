package com.yahoo.android.yconfig;

import android.content.Context;

import com.yahoo.android.yconfig.internal.DefaultConfig;
import com.yahoo.android.yconfig.internal.Experiment;
import com.yahoo.android.yconfig.internal.ExperimentActivator;
import com.yahoo.android.yconfig.internal.Experiments;
import com.yahoo.android.yconfig.internal.ExperimentsManager;
import com.yahoo.android.yconfig.internal.Feature;
import com.yahoo.android.yconfig.internal.FeatureConfigManager;
import com.yahoo.android.yconfig.internal.PropertyKey;
import com.yahoo.android.yconfig.internal.Variant;
import com.yahoo.mobile.client.share.logging.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides configuration parameters for app configurations or feature flights.
 */
public class Config {

    /**
     * Policies differ in which feature JSON is read and whether experiment reads block until setup
     * ends; IgnoreLocalCache reads no feature JSON at all.
     */
    public enum CachePolicy {
        UseLocalCache,
        UseLocalCacheNoDisqualification,
        IgnoreLocalCache
    }

    private Context mContext;
    private final String mDomain;
    private final ExperimentActivator mActivator;
    private final DefaultConfig mDefaultConfig;
    private Experiments mExperiments;
    private Feature mFeature;
    private CachePolicy mCachePolicy;
    /**
     * Lock signalled when a fetch finishes; null means reads never wait for setup.
     */
    private Object mSetupLock;

    /**
     * Constructs a new configuration.
     *
     * @param context computation context
     * @param domain the domain part of the configuration parameters.
     * @param defaultConfig the default parameters.
     * @param experimentsManager the experiments manager, also used as the activator.
     *
     */
    public Config(final Context context, final String domain, final DefaultConfig defaultConfig,
            final ExperimentsManager experimentsManager, FeatureConfigManager featureConfigManager) {
        // Null policy becomes UseLocalCache and null lock disables waiting in IgnoreLocalCache
        // mode.
        this(context, domain, defaultConfig, experimentsManager, featureConfigManager, null, null);
    }

    public Config(final Context context, final String domain, final DefaultConfig defaultConfig,
            final ExperimentsManager experimentsManager,
            final FeatureConfigManager featureConfigManager,
            final CachePolicy cachePolicy, final Object setupLock) {
        mContext = context;
        mDomain = domain;
        mActivator = experimentsManager;
        mDefaultConfig = defaultConfig;
        // Experiments and feature dictionary are taken once here, so a Config keeps the objects it
        // was built with.
        mExperiments = experimentsManager.getExperiments();
        mFeature = featureConfigManager.getFeatureConfigDictionary();
        // Defaulting here keeps every later policy check non-null.
        if (cachePolicy == null) {
            mCachePolicy = CachePolicy.UseLocalCache;
        } else {
            mCachePolicy = cachePolicy;
        }
        mSetupLock = setupLock;
    }

    /**
     * Returns the value associated with the key from the configuration file.
     *
     * @param strKey key of the configuration
     * @param defaultValue default configuration if there are no values that are defined for the
     *      corresponding key
     * @return value of the configuration. Returns default value if the key does not exist.
     */
    public String getString(final String strKey, final String defaultValue) {
        // Lookup order is experiment variant, then feature JSON for this domain, then bundled
        // defaults, then the caller's default; the first non-null value wins.
        String defValue;
        PropertyKey key = new PropertyKey(mDomain, strKey);

        // The activator can veto experiment lookup for this key, in which case the chain starts at
        // the feature JSON.
        if (mActivator.beforeConfigAccess(this, key)) {
            defValue = getActiveValueFromExperiment(key);
            if (defValue != null) {
                return defValue;
            }
        }

        try {
            if (mFeature != null) {
                JSONObject featureConfig = getFeatureConfig(mFeature, mCachePolicy);
                if (featureConfig != null) {
                    JSONObject featureDomain = featureConfig.optJSONObject(mDomain);
                    if (featureDomain != null) {
                        // get throws JSONException for an absent key, so a missing key drops to
                        // the catch and then to defaults rather than reaching the null check.
                        Object val = featureDomain.get(strKey);
                        if (val != null) {
                            // Non-string JSON values are stringified, so a number 5 comes back as
                            // "5".
                            defValue = val.toString();
                            return defValue;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A JSON failure only logs; lookup continues with the default config.
            Log.w("YCONFIG", "JSON Exception : " , e.getMessage());
        }

        if (mDefaultConfig != null) {
            // The cast assumes default values are stored as strings.
            defValue = (String) mDefaultConfig.get(key);
            if (defValue != null) {
                return defValue;
            }
        }

        return defaultValue;
    }

    /**
     * Returns the value associated with the key from the configuration file.
     *
     * @param strKey key of the configuration
     * @return value of the configuration. Returns null if the key does not exist.
     */
    public String getString(final String strKey) {
        return getString(strKey, null);
    }

    /**
     * Returns the boolean value associated with the key from the configuration file.
     *
     * @param strKey key of the configuration
     * @param defaultValue default configuration if there are no values that are defined for the
     *      corresponding key
     * @return value of the configuration. Returns default value if the key does not exist.
     */
    public boolean getBoolean(final String strKey, final boolean defaultValue) {
        PropertyKey key = new PropertyKey(mDomain, strKey);
        boolean result = defaultValue;

        // Same precedence as getString, but any text other than "true" (case-insensitive) parses
        // as false, not as the default.
        if (mActivator.beforeConfigAccess(this, key)) {
            String value = getActiveValueFromExperiment(key);
            if (value != null) {
                result = Boolean.parseBoolean(value);
                return result;
            }
        }

        try {
            if (mFeature != null) {
                JSONObject featureConfig = getFeatureConfig(mFeature, mCachePolicy);
                if (featureConfig != null) {
                    JSONObject featureDomain = featureConfig.optJSONObject(mDomain);
                    if (featureDomain != null) {
                        // Non-string JSON values such as a boolean true are stringified before
                        // parsing.
                        Object val = featureDomain.get(strKey);
                        if (val != null) {
                            result = Boolean.parseBoolean(val.toString());
                            return result;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.w("YCONFIG", "JSON Exception : ", e.getMessage());
        }

        // The caller's default survives only when no source has the key.
        if (mDefaultConfig != null) {
            String value = (String) mDefaultConfig.get(key);
            if (value != null) {
                result = Boolean.parseBoolean(value);
            }
        }

        return result;
    }

    /**
     * Returns the boolean value associated with the key from the configuration file.
     * @param strKey key of the configuration
     * @return value of the configuration. Returns false if the key does not exist.
     */
    public boolean getBoolean(final String strKey) {
        return getBoolean(strKey, false);
    }

    /**
     * Returns the JSON object associated with the key from the configuration file.
     *
     * @param key key of the configuration
     * @return value of the configuration. Returns null if the key does not exist or the value is not
     *         a JSON object.
     */
    public JSONObject getJSONObject(final String key) {
        // Builds on getString, so the same precedence applies before parsing.
        JSONObject object = null;
        String json = getString(key);
        if (json != null) {
            try {
                object = new JSONObject(json);
            } catch (JSONException e) {
                Log.w("YCONFIG", "Value for key " + key + " is not a JSON object");
            }
        }

        return object;
    }

    public CachePolicy getCachePolicy() {
        return mCachePolicy;
    }

    /**
     * Returns null when no experiment covers the key or it has no active variant, letting callers
     * fall through.
     */
    private String getActiveValueFromExperiment(PropertyKey key) {
        String result = null;
        Experiment exp = null;

        // Only IgnoreLocalCache blocks here, so experiment values come from the finished fetch.
        if (mCachePolicy == CachePolicy.IgnoreLocalCache) {
            waitForServerValue();
        }

        exp = mExperiments.getForProperty(key);

        if (exp != null) {
            Variant activeVariant = exp.getActiveVariant();
            if (activeVariant != null) {
               result = activeVariant.get(key);
            }
        }
        return result;
    }

    /**
     * Outer check avoids taking the lock once setup is done; inner check under the lock avoids
     * missing a notifyAll. The 2 s timeout re-polls in case a signal is missed, and interrupts are
     * logged and the wait resumes.
     */
    private void waitForServerValue() {
        if (mSetupLock != null) {
            while (!ConfigManager.getInstance(mContext).isSetupFinished()) {
                synchronized (mSetupLock) {
                    while (!ConfigManager.getInstance(mContext).isSetupFinished()) {
                        try {
                            mSetupLock.wait(2000);
                        } catch (InterruptedException e) {
                            Log.e("YCONFIG", "Interrupted Exception!", e);
                        }
                    }
                }
            }
        }
    }

    /**
     * UseLocalCacheNoDisqualification prefers the new JSON and falls back to the current one;
     * IgnoreLocalCache returns null so feature values are skipped.
     */
    private JSONObject getFeatureConfig(Feature feature, CachePolicy cachePolicy) {
        JSONObject featureConfig = null;
        if (cachePolicy == CachePolicy.UseLocalCache) {
            featureConfig = feature.getFeatureJson();
        } else if (cachePolicy == CachePolicy.UseLocalCacheNoDisqualification) {
            featureConfig = feature.getNewFeatureJson();
            if (featureConfig == null) {
                featureConfig = feature.getFeatureJson();
            }
        }
        return featureConfig;
    }
}
