package com.yahoo.mobile.client.share.logging;

import android.content.Context;

/**
 * Holder of the external (debug) configuration overrides, created once, right after the {@link Log}.
 */
public class ExternalConfigBase {

    private static ExternalConfigBase sInstance;

    protected ExternalConfigBase() {
    }

    /**
     * Synchronized, so concurrent first calls share one instance; the context does not affect
     * which instance is returned.
     */
    public static synchronized ExternalConfigBase getInitializedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ExternalConfigBase();
        }
        return sInstance;
    }
}
