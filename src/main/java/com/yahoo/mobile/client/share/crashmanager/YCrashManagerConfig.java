package com.yahoo.mobile.client.share.crashmanager;

/**
 * Settings for {@link YCrashManager}: where reports are uploaded, and whether native crashes are
 * reported too.
 */
public class YCrashManagerConfig {

    /**
     * Base URLs must end with a slash: {@link YCrashReportSender} appends the API path to them.
     */
    private static final String DEFAULT_CRASHES_BASE_URL = "https://crashes.mobile.yahoo.com/";
    private static final String DEFAULT_EXCEPTIONS_BASE_URL = "https://exceptions.mobile.yahoo.com/";

    /**
     * This is boxed, so the setter accepts null; isNativeReportingEnabled turns that null into
     * false.
     */
    private Boolean mNativeReportingEnabled = Boolean.FALSE;

    public YCrashManagerConfig() {
    }

    /**
     * @return Base URL of the crash report service, ending with "/".
     */
    public String crashesBaseURL() {
        // This is fixed; the config has no setter for it.
        return DEFAULT_CRASHES_BASE_URL;
    }

    /**
     * @return Base URL of the handled exception report service, ending with "/".
     */
    public String exceptionsBaseURL() {
        return DEFAULT_EXCEPTIONS_BASE_URL;
    }

    /**
     * Turns native (NDK) crash reporting on or off. A null value counts as off.
     * @param enabled true to report native crashes as well as Java ones
     * @return this config, for chaining
     */
    public YCrashManagerConfig setNativeReportingEnabled(final Boolean enabled) {
        mNativeReportingEnabled = enabled;
        return this;
    }

    /**
     * @return true when native crashes are to be reported.
     */
    public Boolean isNativeReportingEnabled() {
        // Never null, so callers such as YCrashManager can unbox the result in a condition.
        return mNativeReportingEnabled != null ? mNativeReportingEnabled : Boolean.FALSE;
    }
}
