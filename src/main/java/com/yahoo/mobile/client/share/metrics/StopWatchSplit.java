package com.yahoo.mobile.client.share.metrics;

/**
 * Represents a "lap" of a metrics recording session.
 */
public class StopWatchSplit implements IMetricsLoggable {

    private String label = null;
    private String metricName = null;
    private MetricsUnit metricUnit = MetricsUnit.none;
    private long start = 0;
    private long end = 0;

    /**
     *  constructor
     * @param label a string label, usually the calling class name
     * @param metricName the name of the thing being measured ( ex "network call" )
     * @param metricUnit the units for this metric  (ex "milliseconds" )
     */
    public StopWatchSplit(String label, String metricName, MetricsUnit metricUnit) {
        this.label = label;
        this.metricName = metricName;
        this.metricUnit = metricUnit;
    }

    /**
     * Make the record of when this lap started
     * @param start timestamp as obtained by {@link android.os.SystemClock#elapsedRealtime}
     */
    public void setStart(long start) {
        this.start = start;
    }

    /**
     * Make the record of when this lap ended
     * @param end timestamp as obtained by {@link android.os.SystemClock#elapsedRealtime}
     */
    public void setEnd(long end) {
        this.end = end;
    }

    @Override
    public String getMetricValue() {

        // A negative span, such as when end was never set, is reported as "0". For example start
        // 1000 and end 1250 give "250", while start 1000 and end 0 give "0".
        return (this.end < this.start) ? "0": String.valueOf(this.end - this.start);

    }

    @Override
    public String getLabel() {
        return this.label;
    }

    @Override
    public String getMetricName() {
        return this.metricName;
    }

    @Override
    public String getMetricUnit() {
        // Throws NullPointerException if the constructor was given a null unit, because the
        // default none is overwritten.
        return this.metricUnit.name();
    }
}
