/*
 * Keeps one process-wide session that times a titled operation and reports it as a single duration
 * event. start() resets the clock, params and timed events. Callers then add key/value params and
 * begin and end labeled sub-timers. finish() computes the elapsed time, adds the SDK name, the
 * version and each sub-timer's duration to the params, and hands them all to TelemetryLog. Every
 * public mutator is synchronized on the instance, and the finished flag keeps a session from being
 * reported twice.
 */
package com.yahoo.mobile.client.share.accountmanager;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.yahoo.mobile.client.android.libs.account.R;
import com.yahoo.mobile.client.share.telemetry.Telemetry;
import com.yahoo.mobile.client.share.telemetry.TelemetryLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TelemetrySession {

    private static TelemetrySession sInstance;
    private static final Object mutex = new Object();

    private final String mName;
    private final String mVersion;
    private String mTitle;
    private long mStartTime;
    private long mDuration;
    private boolean mFinished; // make sure only log finished session
    private Context mContext;

    HashMap<String, String> mParams;
    HashMap<String, TimedEvent> mTimedEvents;

    /**
     * Creates the instance lazily under a static lock, so later calls ignore their context and
     * keep the first one; a null context throws even when an instance already exists.
     */
    public static TelemetrySession getInstance(final Context context) {

        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        synchronized (mutex) {
            // restrict to single instance thread safely.
            if (sInstance == null) {
                sInstance = new TelemetrySession(context);
            }
        }
        return sInstance;
    }

    private TelemetrySession(final Context context) {

        mContext = context;
        mName = context.getString(R.string.ACCOUNT_SDK_NAME) + "2";
        mVersion = "7.2.1";
        mParams = new HashMap<String, String>(10);
        mTimedEvents = new HashMap<String, TimedEvent>(10);
        // Starts out finished, so calling finish() before any start() only logs a warning and
        // reports nothing.
        mFinished = true;
        sInstance = this;
    }

    public static long currentTimestamp() {
        // elapsedRealtime is monotonic and counts deep sleep, so wall-clock changes cannot distort
        // durations.
        return SystemClock.elapsedRealtime();
    }

    /** Start or restart a logger session
     * @param title the title that will appear in the log.
     */
    public synchronized void start(String title) {

        // Restarting an unfinished session discards it without reporting it; the only trace is
        // this warning.
        if (!mFinished)
            Log.w("TelemetrySession", "Aborting TelemetrySession with title " + title);

        mStartTime = TelemetrySession.currentTimestamp();
        mDuration = 0;
        mParams.clear();
        mTimedEvents.clear();
        mTitle = title;
        mFinished = false;
    }

    /** Finishes the session and sends the log message into the logger
     * The current timestamp is recorded as the end of the session duration
     */
    public synchronized void finish() {
        if (!mFinished) {
            long endTime = TelemetrySession.currentTimestamp();
            // For example, a start at 5000 ms and a finish at 5750 ms give a duration of 750.
            mDuration = endTime - mStartTime;
            logTelemetryEvent();
            mFinished = true;
        } else {
            Log.w("TelemetrySession", "TelemetrySession with title " + mTitle + " has already finished.");
        }
    }

    /**
     * Append custom parameters (key,value)
     */
    public synchronized void addCustomParams(String key, String value) {
        assert key != null;
        mParams.put(key, value);
    }

    public synchronized void beginTimedEvent(String label) {
        TimedEvent event = new TimedEvent(label);
        // Beginning a label that already exists replaces its timer, which restarts the
        // measurement.
        mTimedEvents.put(label, event);
    }

    public synchronized void endTimedEvent(String label) {
        TimedEvent event = mTimedEvents.get(label);
        // Unknown labels are ignored here, and TimedEvent.end keeps the first end time if a label
        // is ended twice.
        if (event != null)
            event.end();
    }

    private void logTelemetryEvent() {

        // These keys share one map with caller params and timer labels, so a later put with the
        // same key overwrites the earlier value.
        addCustomParams("asdk_name", mName);
        addCustomParams("asdk_ver", mVersion);

        for (Iterator<Map.Entry<String, TimedEvent>> iterator = mTimedEvents.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, TimedEvent> entry = iterator.next();
            // A timer that was never ended is reported as 0.
            addCustomParams(entry.getKey(), String.valueOf(entry.getValue().duration()));
        }

        // The network type is refreshed from the context right before logging, so the event
        // carries the current connection.
        TelemetryLog.getInstance().setNetworkType(Telemetry.getNetworkType(mContext));

        TelemetryLog.getInstance().logDurationEvent(
                mTitle,
                mDuration,
                TelemetryLog.getInstance().getNetworkType(),
                mParams);
    }

    private static class TimedEvent {

        private final String mLabel;
        private long mBegin;
        private long mEnd;
        boolean mEnded;

        public TimedEvent(String label) {
            this.mLabel = label;
            this.mBegin = TelemetrySession.currentTimestamp();
            this.mEnd = mBegin;
            this.mEnded = false;
        }

        public void end() {
            if (!mEnded) {
                this.mEnd = TelemetrySession.currentTimestamp();
                this.mEnded = true;
            }
        }

        public long duration() {
            // For example, a timer begun at 1000 and ended at 1300 reports 300.
            return mEnded ? (mEnd - mBegin) : 0;
        }
    }

}
