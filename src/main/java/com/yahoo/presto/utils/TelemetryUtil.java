/*
 * Measures cold-start durations and reports them through TelemetryLog along with the current
 * network type. Start times are kept in eventToTimeMap, keyed by event name, and
 * stopAndLogTimerForEvent turns a start time into a logged elapsed duration. The application-start
 * duration goes into a static field and is added to the stale-content or no-content duration, so
 * stopTimerApplicationStartTimeEvent must run before the second call of either log method for a
 * total to be reported. abortColdStart resets all of this state.
 */
package com.yahoo.presto.utils;

import android.content.Context;

import com.yahoo.mobile.client.share.telemetry.TelemetryLog;
import com.yahoo.presto.networking.ConnectionManager;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Singleton;

/**
 * Utility class to help with analytics
 */
@Singleton
public class TelemetryUtil {
    private static final String TAG = TelemetryUtil.class.getSimpleName();

    private final Context appContext;
    /**
     * Static, so it is shared by all instances; -1 means no application-start duration is
     * recorded.
     */
    private static long coldStartApplicationStart = -1;

    private Map<String, Long> eventToTimeMap = new HashMap<>();


    public TelemetryUtil(Context appContext) {
        this.appContext = appContext;
    }

    public void logColdStartStaleContentTime() {
        // First call starts the timer, the next call stops it and logs the cold start time
        if(!eventToTimeMap.containsKey("presto_cold_start_stale_content")) {
            eventToTimeMap.put("presto_cold_start_stale_content", System.currentTimeMillis());
        } else {
            long coldStartStaleContent = stopAndLogTimerForEvent("presto_cold_start_stale_content");
            Log.d(TAG, "coldStartStaleContent: " + String.valueOf(coldStartStaleContent));

            // For example, an application start of 400 ms plus 250 ms to stale content reports 650
            // ms. Removing the key lets the next call start a fresh timer.
            if (coldStartStaleContent != -1 && coldStartApplicationStart != -1) {
                // Log cold_start_stale_content_time
                long timeTaken = coldStartStaleContent + coldStartApplicationStart;
                TelemetryLog.getInstance().logColdStartStaleContentTime(timeTaken, ConnectionManager.getNetworkType(appContext));
                eventToTimeMap.remove("presto_cold_start_stale_content");
            }
        }
    }

    public void logColdStartNoContentTime() {
        // First call starts the timer, the next call stops it and logs the cold start time
        if(!eventToTimeMap.containsKey("presto_cold_start_no_content")) {
            eventToTimeMap.put("presto_cold_start_no_content", System.currentTimeMillis());
        } else {
            long coldStartNoContent = stopAndLogTimerForEvent("presto_cold_start_no_content");
            Log.d(TAG, "coldStartNoContent: " + String.valueOf(coldStartNoContent));

            // The start time stays in the map here, so each later call logs the time since that
            // same start.
            if (coldStartNoContent != -1 && coldStartApplicationStart != -1) {
                // Log cold_start_no_content_time
                long timeTaken = coldStartNoContent + coldStartApplicationStart;
                TelemetryLog.getInstance().logColdStartNoContentTime(timeTaken, ConnectionManager.getNetworkType(appContext));
            }
        }
    }

    public void abortColdStart() {
        // Reset all cold start timing state
        coldStartApplicationStart = -1;
        eventToTimeMap.clear();
    }

    public void startTimerApplicationStartTimeEvent() {
        eventToTimeMap.put("presto_application_start_time", System.currentTimeMillis());
    }

    public void stopTimerApplicationStartTimeEvent() {
        coldStartApplicationStart = stopAndLogTimerForEvent("presto_application_start_time");
    }

    public long stopAndLogTimerForEvent(String event) {
        Long eventTimer = eventToTimeMap.get(event);
        // Unboxing throws NullPointerException if the event was never started.
        long timeTaken = System.currentTimeMillis() - eventTimer;
        TelemetryLog.getInstance().logDurationEvent(event, timeTaken);
        return timeTaken;
    }
}
