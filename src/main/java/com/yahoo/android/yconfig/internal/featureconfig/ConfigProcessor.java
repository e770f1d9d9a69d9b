package com.yahoo.android.yconfig.internal.featureconfig;

/**
 * Resolves the meta tags in one block of the feature config.
 */
public interface ConfigProcessor {

    /**
     * @param rootKeyName the block's name (an SDK or a domain)
     * @param rootObject the block: a Map of String, Map or List values
     * @return the resolved block, or null to use the block as it is
     */
    Object processConfigObject(String rootKeyName, Object rootObject);
}
