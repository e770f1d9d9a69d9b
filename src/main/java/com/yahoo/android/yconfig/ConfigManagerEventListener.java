package com.yahoo.android.yconfig;

/**
 * Told of the outcome of {@link ConfigManager#setup()}, on the thread that created the
 * ConfigManager.
 */
public interface ConfigManagerEventListener {

    /**
     * New experiments and features were fetched and applied.
     */
    void onLoadExperiments();

    /**
     * Setup ended: the fetch succeeded, was not needed, or was given up after its retries.
     */
    void onSetupFinished();

    /**
     * A fetch failed; it is retried later.
     */
    void onError(ConfigManagerError error);
}
