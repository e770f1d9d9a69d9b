package com.yahoo.android.yconfig.internal;

import com.yahoo.android.yconfig.Config;

/**
 * Asked before a config value is read from an experiment.
 */
public interface ExperimentActivator {

    /**
     * @return true if the value may come from the experiment that holds the property
     */
    boolean beforeConfigAccess(Config config, PropertyKey property);
}
