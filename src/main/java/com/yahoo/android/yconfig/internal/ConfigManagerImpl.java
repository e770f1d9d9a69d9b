/*
 * Implements the configuration manager as a process-wide singleton. Construction registers the
 * metadata, feature processor, experiments and feature holders with the registry, then starts a
 * background thread that reads the cached experiment data and builds the default, experiments and
 * feature-config managers. getDomainConfig blocks on sParsingLock until that thread signals
 * completion, then wraps the built managers in a Config that shares sSetupLock. setup starts a
 * network fetch through the scheduler's Starting state; its callbacks mark setup finished, wake
 * sSetupLock waiters and post listener events through a Handler.
 */
package com.yahoo.android.yconfig.internal;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.yahoo.android.yconfig.Config;
import com.yahoo.android.yconfig.ConfigManager;
import com.yahoo.android.yconfig.ConfigManagerError;
import com.yahoo.android.yconfig.ConfigManagerEventListener;
import com.yahoo.android.yconfig.ConfigManagerForceFetchListener;
import com.yahoo.android.yconfig.Environment;
import com.yahoo.android.yconfig.R;
import com.yahoo.android.yconfig.internal.data.IOUtils;
import com.yahoo.android.yconfig.internal.featureconfig.FeatureMetaTagProcessor;
import com.yahoo.android.yconfig.internal.state.Starting;
import com.yahoo.android.yconfig.internal.transport.ParameterProvider;
import com.yahoo.android.yconfig.internal.transport.TransportFactory;
import com.yahoo.mobile.client.share.logging.Log;
import com.yahoo.mobile.client.share.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import gardarel.stateside.rt.AndroidScheduler;
import gardarel.stateside.rt.Registry;

public class ConfigManagerImpl extends ConfigManager {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile ConfigManager sConfigManager = null;

    /**
     * Static monitor guarding mParsingComplete; getDomainConfig waits on it and
     * notifyParsingComplete wakes it.
     */
    private static final Object sParsingLock = new Object();
    /**
     * Passed to each Config as its setup lock; notifySetupFinished calls notifyAll on it after
     * each fetch finishes, waking callers that poll isSetupFinished.
     */
    private static final Object sSetupLock = new Object();

    /**
     * The no-argument Handler binds to the Looper of the thread constructing this instance, so
     * that thread needs a Looper, and listener callbacks are posted to it.
     */
    private final Handler mHandler = new Handler();
    private List<ConfigManagerEventListener> mListeners = new ArrayList<ConfigManagerEventListener>();

    /**
     * Set by setup and cleared when a normal fetch finishes, so a second setup call while a fetch
     * runs is ignored.
     */
    private volatile boolean mIsSetupRunning = false;
    /**
     * Written only by the init thread, under sParsingLock.
     */
    private volatile boolean mParsingComplete = false;
    /**
     * Set when a non-forced fetch finishes; Config.waitForServerValue polls it through
     * isSetupFinished.
     */
    private volatile boolean mIsSetupFinished = false;

    private final Context mAppContext;
    private final ConfigMeta mMeta;
    private final AndroidScheduler mScheduler;
    private final TransportFactory mTransportFactory;
    private final List<SdkInfo> mSdkInfos;

    private FeatureMetaTagProcessor mProcessor;

    // fields set by the initialization thread
    private FeatureConfigManager mFeatureConfigManager;
    private ExperimentsManager mExperimentsManager;
    private FetchCommand mFetchCommand;
    private DefaultConfig mDefaultConfig;
    private Environment mEnvironment;
    @SuppressWarnings("unused")
    private int mForegroundCount = 0;
    private String mCacheFileName;
    private Experiments mExperiments;
    private Feature mFeature;

    public ConfigManagerImpl(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Null context");
        }
        // Keeping the application context rather than the caller's avoids tying the singleton to a
        // shorter-lived context such as an activity.
        mAppContext = context.getApplicationContext();
        Registry reg = Registry.init(mAppContext, false);
        IOUtils.init(mAppContext);
        mCacheFileName = mAppContext.getPackageName() + ".experiments";

        mMeta = new ConfigMeta(mAppContext);
        reg.register(mMeta);
        mScheduler = reg.getScheduler();
        mTransportFactory = new TransportFactory(mAppContext);
        mSdkInfos = new ArrayList<SdkInfo>();
        // These two resources are read through the caller's context; both must be non-empty for an
        // SdkInfo to be recorded, otherwise the list stays empty and a warning is logged.
        String SDK_NAME = context.getString(R.string.YCONFIG_SDK_NAME);
        String SDK_VERSION = context.getString(R.string.YCONFIG_SDK_VERSION);

        if (!Util.isEmpty(SDK_NAME) && !Util.isEmpty(SDK_VERSION)) {
            mSdkInfos.add(new SdkInfo(SDK_NAME, SDK_VERSION));
        } else {
            Log.w("YCONFIG", "SDK_NAME and/or SDK_VERSION is/are missing from config.xml.");
        }

        // Must run before the processor is built, because the processor receives the environment
        // chosen here.
        initEnvironment();
        mProcessor = new FeatureMetaTagProcessor(mAppContext, mSdkInfos, mEnvironment);
        reg.register(mProcessor);
        mExperiments = new Experiments();
        reg.register(mExperiments);
        mFeature = new Feature();
        reg.register(mFeature);

        // Runs off the constructing thread so that building the manager does not wait on reading
        // the cache and parsing.
        Runnable yconfigInitializer = new Runnable() {
            @Override
            public void run() {
                try {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    // A default-named variant is set on this object before the default config
                    // manager is built from it; the manager's result later replaces it.
                    mDefaultConfig = new DefaultConfig();
                    mDefaultConfig.setVariant(new Variant("default"));

                    // The same cached text feeds both the experiments manager and the
                    // feature-config manager.
                    String experimentCache = IOUtils.readCachedData();

                    DefaultConfigManager defaultConfigManager =
                            new DefaultConfigManager(mAppContext, mProcessor, mDefaultConfig);

                    mExperimentsManager = new ExperimentsManager(mAppContext, mMeta, mEnvironment, mSdkInfos,
                            experimentCache, mExperiments);
                    mFeatureConfigManager =
                            new FeatureConfigManager(mProcessor, experimentCache, mFeature);
                    mDefaultConfig = defaultConfigManager.getDefaultConfig();
                } catch (Exception e) {
                    Log.e("YCONFIG", "Exception!", e);
                } finally {
                    // Runs even after a failure, so threads waiting in getDomainConfig are
                    // released.
                    notifyParsingComplete();
                }
            }
        };
        // Kick-off initialization
        Thread initYConfigSDKThread = new Thread(yconfigInitializer, "YInitYConfigSDK");

        initYConfigSDKThread.start();
    }

    /**
     * Double-checked locking on the ConfigManager class: the unsynchronized read serves the common
     * case, and the second check stops two threads from each constructing an instance. Once an
     * instance exists, later context arguments are ignored.
     */
    public static ConfigManager getInstance(final Context appContext) {
        if (sConfigManager == null) {
            synchronized (ConfigManager.class) {
                if (sConfigManager == null) {
                    sConfigManager = new ConfigManagerImpl(appContext);
                }
            }
        }
        return sConfigManager;
    }

    /**
     * The flag is set under the lock before notifyAll, so a waiter cannot miss the signal between
     * its check and its wait.
     */
    private void notifyParsingComplete() {
        synchronized (sParsingLock) {
            mParsingComplete = true;
            sParsingLock.notifyAll();
        }
    }

    /**
     * Only wakes waiters; for non-forced fetches the flag is set by handleFetchFinish just before
     * this call.
     */
    private void notifySetupFinished() {
        synchronized (sSetupLock) {
            sSetupLock.notifyAll();
        }
    }

    /*
     * (Non-Javadoc)
     * 
     * @see com.yahoo.android.yconfig.ConfigManager#setup()
     */
    @Override
    public void setup() {
        // Disabled experimentation returns without fetching and without marking setup as running.
        if (!mMeta.isExperimentationEnabled()) {
            if (mMeta.isDebug()) {
                Log.d("YCONFIG", "Experimentation is disabled. Does not to fetch.");
            }

        } else if (mIsSetupRunning) {
            if (mMeta.isDebug()) {
                Log.d("YCONFIG", "Preventing re-entry...");
            }
        } else {
            // Cleared only in handleFetchFinish, so setup can run again after a normal fetch
            // finishes.
            mIsSetupRunning = true; // Mark this to prevent re-entry
            if (mMeta.isDebug()) {
                Log.d("YCONFIG", "Setup started");
            }
            startNetworkRequest(false, null);
        }
    }

    /**
     * Builds a fresh FetchCommand for each request. Its three callbacks go to the normal handlers,
     * or, when isForceFetch is set, to the forced-fetch handlers, which notify only the given
     * listener.
     */
    private void startNetworkRequest(final boolean isForceFetch, final ConfigManagerForceFetchListener listener) {
        mFetchCommand = new FetchCommand();

        // The URL is built from the current environment on each request, so a setEnvironment call
        // affects fetches started afterward.
        mFetchCommand.fetcher = mTransportFactory.createTransport(
                mEnvironment.getUrl(mMeta.isDebug(), mAppContext),
                new ParameterProvider(mAppContext, mSdkInfos));
        mFetchCommand.isForceFetch = isForceFetch;
        mFetchCommand.listener = new FetchListener() {

            @Override
            public void onSuccess() {
                if (mMeta.isDebug()) {
                    Log.d("YCONFIG", "Fetch succeeded");
                }

                if (!isForceFetch) {
                    handleFetchSuccess();
                } else {
                    handleForceFetchSuccess(listener);
                }
            }

            @Override
            public void onFinished() {

                if (mMeta.isDebug()) {
                    Log.d("YCONFIG", "Fetch finished");
                }

                if (!isForceFetch) {
                    handleFetchFinish();
                } else {
                    handleForceFetchFinish(listener);
                }

                // Runs for both normal and forced fetches, after the finish handler.
                notifySetupFinished();
            }

            @Override
            public void onError(ConfigManagerError error) {

                if (mMeta.isDebug()) {
                    Log.d("YCONFIG", "Error occured while fetching:" + error);
                }

                if (!isForceFetch) {
                    handleFetchError(error);
                } else {
                    handleForceFetchError(listener, error);
                }
            }
        };

        // Hands the command to the scheduler's Starting state, which performs the fetch and
        // invokes the listener.
        mScheduler.setStateDeliverCommand(Starting.class, mFetchCommand, null);
    }

    private void handleFetchSuccess() {
        // The timestamp is recorded on the callback thread, before listener notification is
        // posted.
        mMeta.recordTimeOfLastSuccessfulFetch(System.currentTimeMillis());
        // Posting moves listener callbacks onto the Handler's thread, whichever thread the fetch
        // reports on.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // Holding the list's monitor during iteration keeps registerListener from changing
                // the list mid-loop.
                synchronized (mListeners) {
                    for (ConfigManagerEventListener listener : mListeners) {
                        listener.onLoadExperiments();
                    }
                }
            }
        });
    }

    private void handleFetchFinish() {
        // Both flags are written on the callback thread before the notification is posted, so
        // listeners and isSetupFinished see setup as finished.
        mIsSetupFinished = true;
        mIsSetupRunning = false;

        mHandler.post(new Runnable() {

            @Override
            public void run() {
                synchronized (mListeners) {
                    for (ConfigManagerEventListener listener : mListeners) {
                        listener.onSetupFinished();
                    }
                }
            }
        });
    }

    private void handleFetchError(final ConfigManagerError error) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                synchronized (mListeners) {
                    for (ConfigManagerEventListener listener : mListeners) {
                        listener.onError(error);
                    }
                }
            }
        });
    }

    private void handleForceFetchSuccess(final ConfigManagerForceFetchListener listener) {
        // Forced-fetch results go only to the passed listener, and registered event listeners are
        // not told; a null listener means no one is notified.
        if (listener != null) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    listener.onForceFetchSuccess();
                }
            });
        }

    }

    private void handleForceFetchFinish(final ConfigManagerForceFetchListener listener) {
        if (listener != null) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    listener.onForceFetchFinished();
                }
            });
        }
    }

    private void handleForceFetchError(final ConfigManagerForceFetchListener listener, final ConfigManagerError error) {
        if (listener != null) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    listener.onForceFetchError(error);
                }
            });
        }
    }

    /*
     * (Non-Javadoc)
     * 
     * @see com.yahoo.android.yconfig.ConfigManager#getAppConfig()
     */
    @Override
    public Config getAppConfig() {
        // The application's package name serves as the app-level domain.
        return getDomainConfig(mAppContext.getPackageName());
    }

    public Config getDomainConfig(String domain) {
        return getDomainConfig(domain, null);
    }

    /**
     * Waits on sParsingLock until the init thread signals completion, so the caller blocks during
     * startup. A null cachePolicy becomes UseLocalCache inside Config.
     */
    public Config getDomainConfig(String domain, Config.CachePolicy cachePolicy) {

        // wait for the creation thread
        synchronized (sParsingLock) {
            while (!mParsingComplete) {
                try {
                    // An interrupt is logged and the loop re-checks the flag, so the wait resumes.
                    sParsingLock.wait();
                } catch (InterruptedException e) {
                    Log.e("YCONFIG", "Interrupted Exception!", e);
                }
            }
        }

        // Each call builds a new Config over the shared managers; sSetupLock lets it wait for a
        // fetch when its policy is IgnoreLocalCache.
        return new Config(mAppContext, domain, mDefaultConfig, mExperimentsManager, mFeatureConfigManager, cachePolicy, sSetupLock);
    }

    /*
     * (Non-Javadoc)
     * 
     * @see
     * com.yahoo.android.yconfig.ConfigManager#registerListener(com.yahoo.android
     * .yconfig.ConfigManagerEventListener)
     */
    @Override
    public void registerListener(ConfigManagerEventListener configManagerListener) {
        // Null is ignored and duplicates are found by identity, so a listener registered twice
        // still gets each event once.
        if (configManagerListener != null) {
            synchronized (mListeners) {
                int size = mListeners.size();
                for (int i = 0; i < size; i++) {
                    ConfigManagerEventListener listener = mListeners.get(i);
                    if (listener == configManagerListener) {
                        Log.w("YCONFIG", "The listener is already registered");
                        return;
                    }
                }
                mListeners.add(configManagerListener);
            }
        }
    }

    @Override
    public void setEnvironment(Environment environment) {
        mEnvironment = environment;

    }

    /**
     * Returns null until the init thread has created the experiments manager.
     */
    public Map<String, Experiment> getExperiments() {
        return (mExperimentsManager != null ? mExperimentsManager.getExperimentsMap() : null);
    }

    /**
     * Does nothing until parsing has built the manager.
     */
    public void selectVariant(String experimentName, String variantName) {
        if (mExperimentsManager != null) {
            mExperimentsManager.selectVariant(experimentName, variantName);
        }
    }

    public void loadAllExperimentsAndVariants() {
        // Like its neighbours this does nothing until parsing has built the manager.
        if (mExperimentsManager != null) {
            mExperimentsManager.loadAllExperimentsAndVariants(mTransportFactory);
        }
    }

    private void initEnvironment() {
        // falls back to PRODUCTION if TRAFFIC_SPLITTER_ENV is missing or unknown
        String env = mAppContext.getString(R.string.TRAFFIC_SPLITTER_ENV);
        // Assigned up front, so an unrecognized value still leaves PRODUCTION; matching ignores
        // case, so "staging" selects STAGING.
        mEnvironment = Environment.PRODUCTION;

        if (env == null) {
            mEnvironment = Environment.PRODUCTION;
        } else if (env.equalsIgnoreCase("PRODUCTION")) {
            mEnvironment = Environment.PRODUCTION;
        } else if (env.equalsIgnoreCase("STAGING")) {
            mEnvironment = Environment.STAGING;
        } else if (env.equalsIgnoreCase("DEV")) {
            mEnvironment = Environment.DEV;
        }
    }

    @Override
    public String toString() {
        // The fallback text appears only when there is no experiments map; an empty map yields an
        // empty string.
        String variantText = "No variants were found!";
        List<String> variants = new ArrayList<String>();
        Map<String, Experiment> experimentsMap = getExperiments();
        if (experimentsMap != null) {
            // Collects the active variant name of each experiment that is not disqualified; for
            // example, two qualified experiments with variants a and b give "a,b".
            for (Experiment experiment : experimentsMap.values()) {
                if (experiment.getState() != Experiment.State.DISQUALIFIED) {
                    variants.add(experiment.getActiveVariantName());
                }
            }
            variantText = TextUtils.join(",", variants);
        }
        return variantText;
    }

    @Override
    public void setMinimumFetchInterval(long millisec) {
        // The value, in milliseconds, is passed unchanged to the metadata object.
        mMeta.setFetchInterval(millisec);
    }

    @Override
    public boolean isSetupFinished() {
        // True once a non-forced fetch has reported finished.
        return mIsSetupFinished;
    }
}
