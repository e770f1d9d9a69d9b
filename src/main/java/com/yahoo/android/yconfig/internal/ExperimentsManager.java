package com.yahoo.android.yconfig.internal;

import android.content.Context;

import com.yahoo.android.yconfig.Config;
import com.yahoo.android.yconfig.ConfigManagerError;
import com.yahoo.android.yconfig.Environment;
import com.yahoo.android.yconfig.internal.data.IOUtils;
import com.yahoo.android.yconfig.internal.transport.ParameterProvider;
import com.yahoo.android.yconfig.internal.transport.Transport;
import com.yahoo.android.yconfig.internal.transport.TransportFactory;
import com.yahoo.mobile.client.share.logging.Log;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ExperimentsManager implements ExperimentActivator {

    /*
     * This is constructor for ExperimentsManager Class.
     */
    public ExperimentsManager(Context context, ConfigMeta meta, Environment environment,
            List<SdkInfo> sdkInfos, String jsonfile, Experiments experiments) {
        mEnvironment = environment;
        mAppContext = context;
        mMeta = meta;
        mSdkInfos = sdkInfos;

        Parser parser = new Parser();
        Collection<Experiment> newExpData = null;

        // A null jsonfile loads an empty set; unparsable JSON is replaced by an empty cache.
        if (jsonfile != null) {
            try {
                //Local cache is available to load experiments experiment data
                newExpData = parser.parseExperimentsJson(new JSONObject(jsonfile));
            } catch(Exception e) {
                Log.w("YCONFIG", "Exception", e);
                newExpData = recoverFromBadJsonFile(parser);
            }
        }

        // Initialize new experiments data 
        mExperiments = experiments;
        mExperiments.load(newExpData);
        Analytics.setYI13NBatchParams(mExperiments);
    }

    private Collection<Experiment> recoverFromBadJsonFile(Parser parser) {
        // local cache is corrupted, replace it with an empty experiments payload
        Collection<Experiment> newExpData = null;
        try {
            // The empty payload is parsed before being written, so the cache is only overwritten
            // with a payload that parses.
            JSONObject emptyJSON = new JSONObject("{ \"experiments\" : {} }");
            newExpData = parser.parseExperimentsJson(emptyJSON);
            if (newExpData != null) {
                IOUtils.writeToCache(emptyJSON);
            }
        } catch (Exception e) {
            Log.w("YCONFIG", "Exception ", e);
            newExpData = null;
        }
        return newExpData;
    }

    /**
     * Assumes the named experiment exists; an unknown name throws NullPointerException.
     */
    public  void selectVariant(final String name, final String treatment) {
        if (mMeta.isDebug()) {
            Log.d("YCONFIG", "selectVariant:" + name + ":" + treatment);
        }

        // THREAD SAFETY NOTE: we lock a map which may be used by Config instances in a different thread!
        synchronized (mExperiments) {
            Experiment exp = mExperiments.getData().get(name);
            if (treatment != null) {
                // Selecting the assigned variant clears the override instead of storing it; any
                // selection resets the state to INACTIVE.
                if (treatment.equals(exp.getAssignedVariantName())) {
                    exp.setOverriddenVariantName(null);
                } else {
                    exp.setOverriddenVariantName(treatment);
                }
                exp.setState(Experiment.State.INACTIVE);
            } else if (treatment == null) { // choose none variant
                // With no assignment, clearing the override already yields no variant; otherwise
                // "___none___" is needed to mask the assignment.
                if (exp.getAssignedVariantName() == null) {
                    exp.setOverriddenVariantName(null);
                } else {
                    exp.setOverriddenVariantName("___none___");
                }
            }
        }
    }

    /**
     * This is a method for accessor of experiment.
     * @return experiments
     */
    public Experiments getExperiments() {
        return mExperiments;
    }

    /**
     * This is a method for returning a map of experiments.
     * @return map of experiments by key
     */
    public Map<String, Experiment> getExperimentsMap() {
        return mExperiments.getData();
    }
    
    /**
     * Records the access of a property and tells whether the experiment value may be returned.
     * @param property the accessed property
     * @return true if the experiment value may be returned
     */
    @Override
    public boolean beforeConfigAccess(final Config config, final PropertyKey property) {
        boolean result = false;
        if (!mMeta.isExperimentationEnabled()) {
            if (mMeta.isDebug()) {
                Log.d("YCONFIG", "Experimentation is disabled. Does not to return experiment value.");
            }

        } else {
            // A null config skips cache checks and returns true without recording the access.
            if (config != null) { 
                final Config.CachePolicy cachePolicy = config.getCachePolicy();
                // These policies return the experiment value without recording reads or defaults.
                if (cachePolicy == Config.CachePolicy.IgnoreLocalCache || 
                        cachePolicy == Config.CachePolicy.UseLocalCacheNoDisqualification) {
                    // do not use local cache
                    // nor disqualify any experiment
                    return true;
                    
                } else if (cachePolicy == Config.CachePolicy.UseLocalCache) {
                    // THREAD SAFETY NOTE: we lock a map which may be used by Config instances in a different thread!
                    synchronized (mExperiments) {
                        // An unknown or disqualified property is recorded as defaulted, so the
                        // next apply() disqualifies the experiment that owns it.
                        final Experiment exp = mExperiments.getForProperty(property); 
                        if (exp != null && exp.getState() != Experiment.State.DISQUALIFIED) {
                            if (mMeta.isDebug()) {
                                Log.d("YCONFIG", "Record read exp [" + exp.getName() + "].");
                            }
                            mMeta.addReadProperty(property);
                        } else {
                            //  if exp == null or disqualified, record defaulted property
                            if (mMeta.isDebug()) {
                                Log.d("YCONFIG", "Record accessed property:" + property);
                            }
                            mMeta.addDefaultedProperty(property);
                            return result;
                        }
                    }
                }
            }

            result = true;
        }
        return result;
    }

    
    /*
     * This method is used to load experiments and variants.
     */
    public void loadAllExperimentsAndVariants(final TransportFactory transportFactory) {

        // load all experiments available for user, store to disk cache
        final Transport allExpTransport = transportFactory.createTransport(mEnvironment.getUrl(mMeta.isDebug(),
                mAppContext), new ParameterProvider(mAppContext, mSdkInfos, ParameterProvider.ResponseType.ALL));
        try {
            allExpTransport.run();
            final ConfigManagerError error = allExpTransport.getError();
            if (error == null) {
                final JSONObject json = allExpTransport.getJsonPayload();
                if (mMeta.isDebug()) {
                    Log.d("YCONFIG", "allexperiment:" + json.toString());
                }

                // parse all experiements/variants payload
                final Parser parser = new Parser();
                final List<Experiment> possibleExperimentsList = parser.parseExperimentsJson(allExpTransport
                        .getJsonPayload());
                if (possibleExperimentsList != null) {
                    // THREAD SAFETY NOTE: we lock a map which may be used by Config instances in a different thread!
                    synchronized (mExperiments) {
                        // deal with override experiments
                        final Iterator<Experiment> iter = possibleExperimentsList.iterator();
                        // Carries over existing overrides; merge does this again on the stored
                        // copies and also keeps the state.
                        while (iter.hasNext()) {
                            Experiment newExp = iter.next();
                            Experiment currentExp = mExperiments.getData().get(newExp.getName());
                            if (currentExp != null) {
                                newExp.setOverriddenVariantName(currentExp.getOverriddenVariantName());
                            }
                        }

                        mExperiments.merge(possibleExperimentsList);
                    }
                    // The cache is written only after the merge and only when parsing succeeded.
                    IOUtils.writeToCache(json);
                }

            } else {
                Log.w("YCONFIG", "Transport error: " + error);
            }
        } catch (Exception e) {
            Log.w("YCONFIG", "Invalid json format from server.", e);
        }
    }

    private List<SdkInfo> mSdkInfos;
    private Environment mEnvironment;
    private ConfigMeta mMeta;
    private Experiments mExperiments;
    private Context mAppContext;
}
