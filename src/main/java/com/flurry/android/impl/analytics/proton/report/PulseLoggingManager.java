package com.flurry.android.impl.analytics.proton.report;

/**
 * Names the Pulse logging component; its class name is the log tag of the Pulse report classes.
 * Reports are not sent anywhere in this app, so it holds no state.
 */
public final class PulseLoggingManager {

    /**
     * No instances are made; only the class is referred to.
     */
    private PulseLoggingManager() {
    }
}
