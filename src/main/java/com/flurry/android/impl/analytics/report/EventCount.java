package com.flurry.android.impl.analytics.report;

/**
 * How many times one event was logged in a session; a mutable holder so a map's counts can be
 * incremented in place.
 */
public class EventCount {
    /**
     * Starts at 0; holders in a map are incremented in place.
     */
    public int value;
}
