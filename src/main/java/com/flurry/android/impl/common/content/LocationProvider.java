package com.flurry.android.impl.common.content;

/**
 * Location settings for analytics reports.
 */
public final class LocationProvider {
    /**
     * Precision value meaning coordinates are reported as they are.
     */
    public static final int kNoPrecision = -1;

    private LocationProvider() {
    }

    /**
     * @return the number of decimal places reported locations are cut to, or -1 for none. The app
     * sets no precision, so locations are always reported unchanged.
     */
    public static int getAnalyticsLocationPrecision() {
        // GeneralUtil.truncate returns the value unchanged for any negative precision, so -1
        // leaves coordinates as they are.
        return kNoPrecision;
    }
}
