package com.yahoo.android.yconfig;

import android.content.Context;

import com.yahoo.android.yconfig.internal.ConfigManagerImpl;

/**
 * Encapsulates experimentation related functions such as setup and setting domain specific
 * configuration instances.
 */
public abstract class ConfigManager {

    /**
     * Returns the configuration manager instance.
     *
     * @param appContext application context.
     * @return configuration manager instance.
     */
    public static ConfigManager getInstance(final Context appContext) {
        // Always delegates to the lazily created process-wide singleton.
        return ConfigManagerImpl.getInstance(appContext);
    }

    /**
     * Starts the configuration manager setup including downloading the latest configuration.
     */
    public abstract void setup();

    /**
     * 
     * @return true if setup has finished else, false
     */
    public abstract boolean isSetupFinished();

    /**
     * Returns the {@link com.yahoo.android.yconfig.Config Config} instance
     * that contains the configuration parameters for the application.
     *
     * @return configuration for the application
     */
    public abstract Config getAppConfig();

    /**
     * Registers the event listener for the configuration manager.
     * 
     * @param configManagerListener
     *            an implementation of ConfigManagerEventListener
     */
    public abstract void registerListener(ConfigManagerEventListener configManagerListener);

    /**
     * Sets the environment for initial HTTP request
     * @param environment enum class representing environment
     */
    public abstract void setEnvironment(Environment environment);
    
    /**
     * Sets the minimum fetch interval in milliseconds.
     * @param millisec the minimum fetch interval in milliseconds
     */
    public abstract void setMinimumFetchInterval(long millisec);
}
