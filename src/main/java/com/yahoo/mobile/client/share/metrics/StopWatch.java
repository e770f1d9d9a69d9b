package com.yahoo.mobile.client.share.metrics;

import android.os.SystemClock;

/**
 * Used to obtain a variety of timing metrics for calls or actions.
 * A typical example would be for an api call.
 */
public class StopWatch {

    private String label = null;        // a label, like a class name
    private String metricName = null;   // the name of the metric being measured (like "networkCall")
    private MetricsUnit metricUnit = MetricsUnit.none;   // the unit for the metric
    private long start = 0;             // start time, in milliseconds
    private long split = 0;             // recorded time, in milliseconds

    /**
     * Constructor
     * @param label - a label, usually a class name
     * @param metricName name of a metric being measured
     * @param metricUnit the unit for the metric being measured
     */
    public StopWatch(
            String label,
            String metricName,
            MetricsUnit metricUnit
    ) {
        this.metricName = metricName;
        this.label = label;
        this.metricUnit = metricUnit;
    }

    /**
     * Start the StopWatch
     */
    public void start() {
        // Uses elapsedRealtime, which keeps counting through deep sleep and is not moved by
        // wall-clock changes.
        start = SystemClock.elapsedRealtime();
        // The split is reset to the start here, but stop() reads only start.
        split = start;
    }

    /**
     * Stop the StopWatch
     */
    public void stop() {
        // Each stop builds a new split from the current start, so stop() can be called repeatedly
        // to measure cumulative time since start(). If start() was never called, start is 0 and
        // the value reported is the full elapsedRealtime.
        StopWatchSplit stopSplit = new StopWatchSplit(label, metricName, metricUnit);
        stopSplit.setStart(start);
        stopSplit.setEnd(SystemClock.elapsedRealtime());
        MetricsLogger.logAndTrack(stopSplit);
    }
}
