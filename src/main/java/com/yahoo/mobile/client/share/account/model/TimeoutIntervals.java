package com.yahoo.mobile.client.share.account.model;

import com.yahoo.mobile.client.android.libs.account.R;

/**
 * How long the app may stay in the background before it asks for the screen lock again, each with
 * its radio button in the security settings.
 */
public enum TimeoutIntervals {
    /**
     * Values are in milliseconds: 0, then 60000 for one minute, 300000 for five, 3600000 for an
     * hour.
     */
    IMMEDIATELY(0L, R.id.account_security_timeout_immediately),
    ONE_MINUTE(60000L, R.id.account_security_timeout_one_minute),
    FIVE_MINUTES(300000L, R.id.account_security_timeout_five_minutes),
    ONE_HOUR(3600000L, R.id.account_security_timeout_one_hour);

    private final long mValue;
    private final int mViewId;

    TimeoutIntervals(long value, int viewId) {
        mValue = value;
        mViewId = viewId;
    }

    /** The interval in milliseconds */
    public long value() {
        return mValue;
    }

    /** The id of its radio button */
    public int viewId() {
        return mViewId;
    }

    /**
     * @return the interval of that many milliseconds, or ONE_MINUTE (the default) for any other
     * value
     */
    public static TimeoutIntervals get(long milliseconds) {
        // Matches exactly, so a stored 120000 falls back to ONE_MINUTE rather than to the nearest
        // interval.
        for (TimeoutIntervals interval : values()) {
            if (interval.mValue == milliseconds) {
                return interval;
            }
        }
        return ONE_MINUTE;
    }

    /**
     * @return the interval of the radio button, or ONE_MINUTE for an unknown id
     */
    public static TimeoutIntervals lookup(int viewId) {
        for (TimeoutIntervals interval : values()) {
            if (interval.mViewId == viewId) {
                return interval;
            }
        }
        return ONE_MINUTE;
    }
}
