package com.flurry.android;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.flurry.android.impl.core.log.Flog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Entry point of the Flurry analytics agent: a session per API key, events and timed events. The
 * app has no Flurry server, so sessions and events are recorded in memory only (and logged through
 * android.util.Log while logging is on); nothing is sent over the network.
 * <p>
 * Thread safety: all state is guarded by the class lock, so every method may be called from any
 * thread. Listeners are called outside the lock.
 */
public final class FlurryAgent {
    private static final String kLogTag = FlurryAgent.class.getSimpleName();

    /**
     * Events with more parameters are dropped, not truncated.
     */
    static final int kMaxEventParams = 10;

    /**
     * Events beyond this count in one session are dropped, so a long session cannot use up memory.
     */
    static final int kMaxEventsPerSession = 1000;

    /**
     * Volatile because setLogEnabled and log() run without the class lock; it makes a change
     * visible to other threads at once.
     */
    private static volatile boolean sLogEnabled = false;
    private static boolean sPulseEnabled = false;
    private static String sVersionName;
    private static Session sSession;
    /**
     * Guarded by the class lock. start() copies the listeners to notify under the lock and calls
     * them after releasing it.
     */
    private static final List<FlurryAgentListener> sListeners = new ArrayList<FlurryAgentListener>();

    private FlurryAgent() {
    }

    /**
     * Turns the agent's logging through android.util.Log on or off. Off by default.
     */
    public static void setLogEnabled(boolean logEnabled) {
        // Not synchronized: the volatile field alone carries the new value to other threads.
        sLogEnabled = logEnabled;
    }

    /**
     * Records whether Flurry Pulse is wanted. Pulse reports need the Flurry server, which the app
     * does not have, so the flag is only kept and logged.
     */
    public static synchronized void setPulseEnabled(boolean pulseEnabled) {
        sPulseEnabled = pulseEnabled;
        log(Log.INFO, "Pulse " + (pulseEnabled ? "enabled" : "disabled"));
    }

    /**
     * Sets the app version reported with the session.
     */
    public static synchronized void setVersionName(String versionName) {
        sVersionName = versionName;
        log(Log.INFO, "Version name: " + versionName);
    }

    /**
     * Starts a session for the API key. Calling it again with the same key keeps the running
     * session; a different key ends it and starts a new one. A null context or empty key is ignored.
     */
    public static void init(Context context, String apiKey) {
        start(context, apiKey, null);
    }

    /**
     * @return the id of the running session, or null before the first init
     */
    public static synchronized String getSessionId() {
        return (sSession != null) ? sSession.fId : null;
    }

    /**
     * Records an event in the running session.
     *
     * @param params up to 10 parameters, or null; an event with more is dropped
     */
    public static void logEvent(String eventName, Map<String, String> params) {
        logEvent(eventName, params, false);
    }

    /**
     * Records an event in the running session. A timed event stays open until endTimedEvent is
     * called with its name; starting another timed event of that name before then leaves the
     * earlier one open for good.
     *
     * @param params up to 10 parameters, or null; an event with more is dropped
     */
    public static synchronized void logEvent(String eventName, Map<String, String> params, boolean timed) {
        if (sSession == null) {
            log(Log.WARN, "Event " + eventName + " dropped: no session, call init first");
            return;
        }
        if (TextUtils.isEmpty(eventName)) {
            log(Log.WARN, "Event without a name dropped");
            return;
        }
        if (params != null && params.size() > kMaxEventParams) {
            log(Log.WARN, "Event " + eventName + " dropped: more than " + kMaxEventParams + " parameters");
            return;
        }
        // Timed events count toward the cap. Ending one replaces its entry rather than adding one,
        // so endTimedEvent never meets the cap.
        if (sSession.fEvents.size() >= kMaxEventsPerSession) {
            log(Log.WARN, "Event " + eventName + " dropped: session holds " + kMaxEventsPerSession + " events");
            return;
        }

        // The parameters are copied, so later changes to the caller's map do not alter the
        // recorded event. A duration of -1 marks the event as not ended.
        RecordedEvent event = new RecordedEvent(eventName, copyOf(params), timed, System.currentTimeMillis(),
                SystemClock.elapsedRealtime(), -1);
        if (timed) {
            // The index is taken before the add, so it is where the event lands: with 3 events
            // recorded, the new one gets index 3. Indexes stay valid because fEvents is only
            // appended to or set in place. A second open event of the same name overwrites the
            // stored index.
            sSession.fOpenTimedEvents.put(eventName, sSession.fEvents.size());
        }
        sSession.fEvents.add(event);
        log(Log.INFO, (timed ? "Timed event started: " : "Event: ") + eventName + " " + event.fParams);
    }

    /**
     * Ends the latest open timed event of this name and records its duration. The parameters are
     * added to those the event started with; if that would make more than 10, they are ignored and
     * the event still ends.
     */
    public static synchronized void endTimedEvent(String eventName, Map<String, String> params) {
        // The entry is removed before anything else, so each timed event ends only once; a second
        // call finds no entry and only warns.
        Integer index = (sSession != null) ? sSession.fOpenTimedEvents.remove(eventName) : null;
        if (index == null) {
            log(Log.WARN, "No open timed event " + eventName + " to end");
            return;
        }

        RecordedEvent started = sSession.fEvents.get(index);
        // A copy, so the started event's unmodifiable map is not touched. End parameters replace
        // start parameters of the same name: start {a=1} and end {a=2, b=3} give {a=2, b=3}.
        Map<String, String> endParams = new HashMap<String, String>(started.fParams);
        if (params != null) {
            endParams.putAll(params);
        }
        // For example, 6 start parameters plus 5 new names make 11. The event then keeps its start
        // parameters and still ends.
        if (endParams.size() > kMaxEventParams) {
            log(Log.WARN, "Parameters of timed event " + eventName + " ignored: more than " + kMaxEventParams);
            endParams = started.fParams;
        }

        // elapsedRealtime does not jump when the wall clock is changed, so the duration stays
        // right. fTimestampMs keeps the wall-clock start.
        long durationMs = SystemClock.elapsedRealtime() - started.fStartElapsedMs;
        RecordedEvent ended = new RecordedEvent(eventName, Collections.unmodifiableMap(endParams), true,
                started.fTimestampMs, started.fStartElapsedMs, durationMs);
        // Set in place, so the ended event keeps the position at which it was logged.
        sSession.fEvents.set(index, ended);
        log(Log.INFO, "Timed event ended: " + eventName + " after " + durationMs + " ms " + ended.fParams);
    }

    /**
     * @return the events of the running session in the order logged, or an empty list
     */
    static synchronized List<RecordedEvent> getSessionEvents() {
        // A copy, so callers can iterate while other threads log. The entries themselves are
        // immutable.
        return (sSession != null) ? new ArrayList<RecordedEvent>(sSession.fEvents) : Collections.<RecordedEvent>emptyList();
    }

    /**
     * Starts or keeps the session for the key, registers the listener and tells listeners about the
     * session: every listener when a session starts, only the new one when it joins a running
     * session.
     */
    private static void start(Context context, String apiKey, FlurryAgentListener listener) {
        // Filled under the lock and notified after it, so a slow listener does not block other
        // threads' calls into the agent.
        List<FlurryAgentListener> toNotify = new ArrayList<FlurryAgentListener>();
        synchronized (FlurryAgent.class) {
            // Checked before the listener is added, so a rejected build does not register its
            // listener either.
            if (context == null || TextUtils.isEmpty(apiKey)) {
                log(Log.ERROR, "init needs a context and an API key; ignored");
                return;
            }

            // contains uses equals, so registering an equal listener again neither adds it nor
            // notifies it.
            boolean newListener = listener != null && !sListeners.contains(listener);
            if (newListener) {
                sListeners.add(listener);
            }

            // The same key keeps the session and its events. Only a newly added listener is told,
            // so existing listeners are not told twice.
            if (sSession != null && sSession.fApiKey.equals(apiKey)) {
                if (newListener) {
                    toNotify.add(listener);
                }
            } else {
                if (sSession != null) {
                    log(Log.INFO, "Session " + sSession.fId + " ended: new API key");
                }
                // The previous session's events and open timed events go with it; getSessionEvents
                // then returns only the new session's events.
                sSession = new Session(apiKey);
                log(Log.INFO, "Session " + sSession.fId + " started, version " + sVersionName
                        + ", pulse " + (sPulseEnabled ? "on" : "off"));
                // Includes the listener added just above.
                toNotify.addAll(sListeners);
            }
        }

        for (FlurryAgentListener each : toNotify) {
            each.onSessionStarted();
        }
    }

    /**
     * Never returns null; endTimedEvent copies fParams into a new HashMap, which would throw on
     * null.
     */
    private static Map<String, String> copyOf(Map<String, String> params) {
        if (params == null) {
            return Collections.emptyMap();
        }
        return Collections.unmodifiableMap(new HashMap<String, String>(params));
    }

    /**
     * The caller builds the message even when logging is off.
     */
    private static void log(int priority, String msg) {
        if (sLogEnabled) {
            Flog.p(priority, kLogTag, msg);
        }
    }

    /**
     * Sets up the agent in one go: logging, a listener, then init.
     */
    public static class Builder {
        private boolean fLogEnabled = false;
        private FlurryAgentListener fListener;

        public Builder() {
        }

        /**
         * Logging is set to this value on build; false unless given.
         */
        public Builder withLogEnabled(boolean logEnabled) {
            fLogEnabled = logEnabled;
            return this;
        }

        /**
         * The listener is told when a session starts, and right away on build if the session for
         * the key is already running.
         */
        public Builder withListener(FlurryAgentListener listener) {
            fListener = listener;
            return this;
        }

        /**
         * Applies the settings and inits the agent, as init(context, apiKey) does.
         */
        public void build(Context context, String apiKey) {
            // Set before start, so the session lines start logs follow this setting. It also
            // replaces any earlier setLogEnabled value, false unless given.
            setLogEnabled(fLogEnabled);
            start(context, apiKey, fListener);
        }
    }

    /**
     * One session of an API key, guarded by the class lock.
     */
    private static final class Session {
        final String fApiKey;
        /**
         * Random for each session, so a session started for a new key never reuses the previous
         * id.
         */
        final String fId = UUID.randomUUID().toString();
        final List<RecordedEvent> fEvents = new ArrayList<RecordedEvent>();
        /**
         * Name of each open timed event to its index in fEvents.
         */
        final Map<String, Integer> fOpenTimedEvents = new HashMap<String, Integer>();

        Session(String apiKey) {
            fApiKey = apiKey;
        }
    }

    /**
     * An event as recorded; immutable, so copies of the event list can be handed out.
     */
    static final class RecordedEvent {
        final String fName;
        final Map<String, String> fParams;
        final boolean fTimed;
        /**
         * Wall-clock milliseconds at start; kept unchanged when a timed event ends.
         */
        final long fTimestampMs;
        /**
         * elapsedRealtime at start, used only to compute the duration.
         */
        final long fStartElapsedMs;
        /**
         * Duration of an ended timed event, -1 for an open timed event or an untimed one.
         */
        final long fDurationMs;

        RecordedEvent(String name, Map<String, String> params, boolean timed, long timestampMs,
                long startElapsedMs, long durationMs) {
            fName = name;
            fParams = params;
            fTimed = timed;
            fTimestampMs = timestampMs;
            fStartElapsedMs = startElapsedMs;
            fDurationMs = durationMs;
        }
    }
}
