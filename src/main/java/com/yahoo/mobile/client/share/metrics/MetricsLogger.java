/*
 * Writes one error-level log line per metric, built from the metric's name, value and unit.
 */
package com.yahoo.mobile.client.share.metrics;

import com.yahoo.mobile.client.share.logging.Log;
import com.yahoo.mobile.client.share.util.Util;

/**
 * Prints the metric data at error level via {@link Log}
 */
public class MetricsLogger {

    public static void logAndTrack(IMetricsLoggable metric) {

        // A null metric is ignored, and nothing is formatted unless the logger's level admits
        // error output.
        if (
            metric != null &&
            Log.sLogLevel <= android.util.Log.ERROR
        ) {
            // When Util.isEmpty reports the label empty, the tag becomes "MetricsLogger". For
            // example, name "load", value "42" and unit "ms" give "Metric [load] Value [42] (ms)".
            Log.e(
                    Util.isEmpty(metric.getLabel()) ? "MetricsLogger" : metric.getLabel(),
                    String.format(
                            "Metric [%s] Value [%s] (%s)",
                            metric.getMetricName(),
                            metric.getMetricValue(),
                            metric.getMetricUnit()
                    )
            );
        }
    }
}
