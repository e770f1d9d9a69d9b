package com.yahoo.mobile.client.share.metrics;

/**
 * A metric that {@link MetricsLogger} can log.
 */
public interface IMetricsLoggable {
    String getMetricValue();

    String getLabel();

    String getMetricName();

    /**
     * All four values are strings and are logged as given.
     */
    String getMetricUnit();
}
