package com.yahoo.android.yconfig;

/**
 * Told of the outcome of a forced fetch.
 */
public interface ConfigManagerForceFetchListener {

    void onForceFetchSuccess();

    void onForceFetchFinished();

    void onForceFetchError(ConfigManagerError error);
}
