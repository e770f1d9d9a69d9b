package com.yahoo.mobile.client.share.metrics;

/**
 * Unit of a recorded metric.
 */
public enum MetricsUnit {
    /**
     * name() gives the unit text as written, e.g. "ms"; renaming a constant changes the logged
     * unit.
     */
    none,
    ms
}
