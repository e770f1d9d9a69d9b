package com.yahoo.mobile.client.share.telemetry;

import android.content.Context;

import com.yahoo.mobile.client.share.logging.Log;
import com.yahoo.mobile.client.share.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Class to log telemetry
 */
public class TelemetryLog {

    /**
     * Stays false until enableTracking is called with both the flag and the resource true, so
     * nothing is logged by default.
     */
    private boolean mTrack = false;

    private String mNetworkType = "unknown";

    private Map<Object, Float> mSamplingTable = null;
    private HashMap<Object, Float> mCopySamplingTable = null;
    private boolean mSamplingUseRegEx = false;
    /**
     * Default sampling rate as a fraction; 1.0 means every event passes, 0.25 keeps about one in
     * four.
     */
    private float mSampleAllRequests = 1.0f;

    private Map<String, Long> mDurationTable = null;

    private boolean mSkipNetworkTracking = false;

    private Random mRandom = null;

    private Executor mExecutor = null;

    private TelemetryLog() {
        // A single worker keeps events in submission order and moves JSON building and sampling
        // off the caller's thread.
        mExecutor = Executors.newSingleThreadExecutor();
        mRandom = new Random(System.currentTimeMillis());
        mCopySamplingTable = new HashMap<Object, Float>();
        mDurationTable = new HashMap<String, Long>();
    }

    /**
     * Holder idiom: the instance is created on first getInstance call, and class initialization
     * makes that thread-safe.
     */
    private static class TelemetryLogHolder {
        public static final TelemetryLog mInstance = new TelemetryLog();
    }

    /**
     * Gets TelemetryLog instance
     *
     * @return TelemetryLog instance
     */
    public static TelemetryLog getInstance() {
        return TelemetryLogHolder.mInstance;
    }

    /**
     * Set the networkType
     */
    public void setNetworkType(String p_networkType) {
        mNetworkType = p_networkType;
    }

    /**
     * Get the networkType
     */
    public String getNetworkType() {
        return mNetworkType;
    }

    /**
     * Enable / disable tracking; only enabled when the ENABLE_TELEMETRY resource is also true.
     */
    public void enableTracking(boolean p_tracking, Context pContext) {
        // Tracking needs both the build resource and the caller's flag; turning the resource off
        // disables logging regardless of the argument.
        mTrack = pContext.getResources().getBoolean(R.bool.ENABLE_TELEMETRY) && p_tracking;
    }

    /**
     * Log a network communication...
     *
     * @param name              The event name
     * @param startTimeMilliseconds   The start time in milliseconds of the network request.
     * @param durationMilliseconds    The duration of the network request.
     * @param url               The url used for network communication
     * @param bytesReceived     The bytes received by the network communication
     * @param httpStatus        The HTTP status code.
     * @param retries           The number of times this network communication was retried
     * @param networkType       NetworkType - e.g, wifi, lte, hspa, edge
     **/
    public void logNetworkTime(
            final String name,
            final long startTimeMilliseconds,
            final long durationMilliseconds,
            final String url,
            final long bytesReceived,
            final String httpStatus,
            final int retries,
            final String networkType
    ) {
        // The flags are checked on the caller's thread at submission, so events queued before
        // tracking is disabled still run.
        if (mTrack && !mSkipNetworkTracking) {
            mExecutor.execute(new Runnable() {

                @Override
                public void run() {

                    if (sample(url)) {
                        Telemetry.logNetworkCommunicationTime(
                                name,
                                startTimeMilliseconds,
                                durationMilliseconds,
                                url,
                                bytesReceived,
                                httpStatus,
                                retries,
                                networkType
                        );
                    }
                }
            });
        }
    }

    /**
     * Log a network communication...
     *
     * @param sessionId         The sessionId
     * @param requestId         The requestId
     * @param name              The event name
     * @param startTimeMilliseconds   The start time in milliseconds of the network request.
     * @param durationMilliseconds    The duration of the network request.
     * @param url               The url used for network communication
     * @param bytesReceived     The bytes received by the network communication
     * @param httpStatus        The HTTP status code.
     * @param retries           The number of times this network communication was retried
     * @param networkType       NetworkType - e.g, wifi, lte, hspa, edge
     **/
    public void logNetworkTime(
            final String sessionId,
            final String requestId,
            final String name,
            final long startTimeMilliseconds,
            final long durationMilliseconds,
            final String url,
            final long bytesReceived,
            final String httpStatus,
            final int retries,
            final String networkType
    ) {
        if (mTrack && !mSkipNetworkTracking) {
            mExecutor.execute(new Runnable() {

                @Override
                public void run() {

                    if (sample(url)) {
                        Telemetry.logNetworkCommunicationTime(
                                sessionId,
                                requestId,
                                name,
                                startTimeMilliseconds,
                                durationMilliseconds,
                                url,
                                bytesReceived,
                                httpStatus,
                                retries,
                                networkType
                        );
                    }
                }
            });
        }
    }

    /**
     * Reuses one map and clears it each time; only safe because sample runs on the single executor
     * thread.
     */
    private void makeCopySamplingTable() {
        mCopySamplingTable.clear();

        for (Map.Entry<Object, Float> entry : mSamplingTable.entrySet()) {
            mCopySamplingTable.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Method to decide whether to track the event.
     *
     * @param p_name Event name or url to match against the sampling table
     * @return true if we should track, false otherwise
     */
    private boolean sample(String p_name) {
        // Percentages are fractions in the range 0 to 1, not 0 to 100.
        float percentage = mSampleAllRequests;

        if (mSamplingTable != null) {
            synchronized (mSamplingTable) {
                // The table is copied under its own lock so matching can iterate without holding
                // it while other code may update the original.
                makeCopySamplingTable();
            }

            if (mSamplingUseRegEx) {

                for (Map.Entry<Object, Float> entry : mCopySamplingTable.entrySet()) {
                    // In regex mode every key must be a Pattern, otherwise this cast throws; in
                    // substring mode every key must be a String.
                    Pattern key = (Pattern) entry.getKey();

                    // The first matching entry wins, and HashMap iteration order is unspecified,
                    // so overlapping keys give an unpredictable rate.
                    if (key.matcher(p_name).matches()) {
                        percentage = entry.getValue();
                        break;
                    }
                }
            } else {

                for (Map.Entry<Object, Float> entry : mCopySamplingTable.entrySet()) {
                    String key = (String) entry.getKey();

                    // Substring match: a key "/api" matches any url containing it. A null name
                    // throws here.
                    if (p_name.indexOf(key) != -1) {
                        percentage = entry.getValue();
                        break;
                    }
                }
            }

            // Values above 1.0 always log without rolling; negatives are clamped to 0, which drops
            // every event.
            if (percentage > 1.0f) {
                return true;
            }

            if (percentage < 0.0f) {
                percentage = 0.0f;
            }
        }

        // Exactly 1.0 skips the roll. With 0.3, nextFloat of 0.5 exceeds it and the event is
        // dropped.
        if (percentage != 1.0f) {
            float dice = mRandom.nextFloat();

            if (dice > percentage) {

                if (Log.sLogLevel <= 5) {
                    Log.d("Telemetry", "Skipping event - dice roll: " + dice);
                    Log.d("Telemetry", "Name: " + p_name);
                }

                return false;
            }
        }

        return true;
    }

    /**
     * Log a duration event
     * @param eventName The event name.
     * @param elapsedMilliseconds The event duration in milliseconds.
     */
    public void logDurationEvent(final String eventName, final long elapsedMilliseconds, final String networkType, final Map<String, String> properties) {
        // Duration events ignore mSkipNetworkTracking and are gated by mTrack alone.
        if (mTrack) {
            mExecutor.execute(new Runnable() {

                @Override
                public void run() {

                    if (sample(eventName)) {
                        Map newProperties = null;

                        try {
                            // A failed copy leaves the properties null, so the event is still sent
                            // without custom fields.
                            newProperties = shallowCopy(properties);
                        } catch (Exception e) {}

                        Telemetry.logDurationEvent(eventName, elapsedMilliseconds, networkType, newProperties);
                    }
                }
            });
        }
    }

    /**
     * Log a duration event.
     * @param p_eventName The event name.
     * @param p_elapsedMilliseconds The event duration in milliseconds.
     */
    public void logDurationEvent(String p_eventName, long p_elapsedMilliseconds) {
        logDurationEvent(p_eventName, p_elapsedMilliseconds, null, null);
    }

    /**
     * Log cold start duration, used when cached content is served right away.
     * @param p_elapsedMilliseconds The event duration in milliseconds.
     * @param p_networkType The networkType.
     */
    public void logColdStartStaleContentTime(long p_elapsedMilliseconds, String p_networkType) {
        logDurationEvent("cold_start_stale_content", p_elapsedMilliseconds, p_networkType, null);
    }

    /**
     * Log cold start duration, used when we didn't have any cached content
     * @param p_elapsedMilliseconds The event duration in milliseconds.
     * @param p_networkType The networkType.
     */
    public void logColdStartNoContentTime(long p_elapsedMilliseconds, String p_networkType) {
        logDurationEvent("cold_start_no_content", p_elapsedMilliseconds, p_networkType, null);
    }

    /**
     * Callers must handle the reflection exceptions declared here; the telemetry path swallows
     * them.
     */
    public static final Map shallowCopy(Map source) throws IllegalAccessException, InstantiationException {
        return Util.shallowCopy(source);
    }
}
