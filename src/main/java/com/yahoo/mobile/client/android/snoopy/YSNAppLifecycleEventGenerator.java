/*
 * Turns process start and activity resume and pause callbacks into lifecycle events: each event is
 * built through the shared YSNEventFactory, handed only to stores that are YSNYI13NForwardingStore
 * instances, then sent to observers. The constructor registers the factory as an observer, so each
 * notified lifecycle event becomes the "previous lifecycle" that the factory adds to the next one.
 * handleApplicationStarted also settles a first-visit timestamp in shared preferences and sets it
 * as a global parameter on every store. The resumed-activity counter and launch flag, changed by
 * the callbacks from getActivityLifecycleCallback, decide the container state stamped on each
 * event.
 */
package com.yahoo.mobile.client.android.snoopy;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.yahoo.mobile.client.android.snoopy.logger.YSNLogger;
import com.yahoo.mobile.client.android.snoopy.util.CompatibilityUtil;
import com.yahoo.mobile.client.android.snoopy.util.SnoopyUtils;
import com.yahoo.uda.yi13n.YI13N;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

/**
 * This class is responsible for generating lifecycle events.
 */
public class YSNAppLifecycleEventGenerator extends Observable {
    private final static String TAG = YSNAppLifecycleEventGenerator.class.getSimpleName();

    private List<YSNEventStore> mStores;
    private Context mContext;
    private YSNContainer mContainer;
    private String mContainerType;

    /**
     * Set only by handleApplicationStarted; until it runs, foreground and background events carry
     * a null procname and appproc true.
     */
    private String processName = null;
    private boolean isMainProcess = true;
    private YSNSnoopy.YSNLogLevel mLogLevel = YSNSnoopy.YSNLogLevel.YSNLogLevelNone;
    /**
     * Activities resumed minus activities paused; isForeground reads it, and mIsLaunching stays
     * true until the first resume.
     */
    private int mResumed = 0;
    private boolean mIsLaunching = true;

    public enum LIFECYCLE_EVENT {
        app_start, app_stop, app_act, app_inact
    }


    public enum ContainerState {
        FOREGROUND("foreground"), BACKGROUND("background"), LAUNCHING("launching"), UNKNOWN("unknown");

        private String mContainerState;

        ContainerState(String containerState) {
            mContainerState = containerState;
        }

        @Override
        public String toString() {
            return mContainerState;
        }
    }

    public YSNAppLifecycleEventGenerator(List<YSNEventStore> stores, Context context, YSNSnoopy.YSNLogLevel level) {
        mContext = context;
        mStores = stores;
        mLogLevel = level;
        mContainer = new YSNContainer(context);
        // Without this registration, notifyEventObservers would never reach the factory, and
        // lifecycle events would never carry prlevent and prlevets.
        addObserver(YSNEventFactory.getInstance());
    }

    public void handleApplicationDidEnterForeground() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("appproc",isMainProcess);
        params.put("procname", processName);
        // The state is read when the event is built; onActivityResumed has already cleared the
        // launch flag and raised the counter, so with one activity the first app_act reports
        // foreground.
        YSNEvent event = YSNEventFactory.getInstance().generateEvent(YSNSnoopy.YSNEventType.LIFECYCLE, LIFECYCLE_EVENT.app_act.toString(), 0, params,
                null, false, getContainerType(), getContainerState());
        storeLifecycleEvent(event);
        notifyEventObservers(event);
    }

    public void handleApplicationDidEnterBackground() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("appproc",isMainProcess);
        params.put("procname", processName);
        // onActivityPaused lowers the counter before calling here, so with a single activity 1
        // becomes 0 and app_inact reports background.
        YSNEvent event = YSNEventFactory.getInstance().generateEvent(YSNSnoopy.YSNEventType.LIFECYCLE, LIFECYCLE_EVENT.app_inact.toString(), 0, params,
                null, false, getContainerType(), getContainerState());
        storeLifecycleEvent(event);
        notifyEventObservers(event);
    }

    public void handleApplicationStarted() {
        // process-level sequence number session start, so reset sequence id
        YSNSnoopy.getInstance().logEvent("snpy_event_seq_reset", false, 2);

        Map<String, Object> params = new HashMap<String, Object>();
        processName = SnoopyUtils.getProcessName();
        // A null process name leaves procname and appproc out of the params and keeps
        // isMainProcess at its previous value.
        if (processName != null) {
            params.put("procname", processName);
            // Only a process whose name equals the package name counts as the main process; a name
            // with any suffix does not.
            if (processName.equals(mContext.getPackageName())) {
                isMainProcess = true;
                params.put("appproc", isMainProcess);
            } else {
                isMainProcess = false;
                params.put("appproc", isMainProcess);
            }
        }

        // set and get the First visit timestamp
        long fvts = getFirstVisitTimestamp();
        // The timestamp falls back from preferences, where -1 means absent, to YI13N, then to the
        // current time in seconds, so 12,345,678 ms gives 12,345.
        if (fvts <= 0) {
            fvts = YI13N.getInstance().getFirstVisitTimestamp();
            if (fvts <= 0) {
                // If no timestamp is available from SharedPrefs or YI13N,
                // treat this as an app install and use the current time as the timestamp
                fvts = System.currentTimeMillis() / 1000;

                if (mLogLevel.getVal() >= YSNSnoopy.YSNLogLevel.YSNLogLevelBasic.getVal()) {
                    YSNLogger.logInfo("First Visit, Welcome! fvts = " + fvts);
                }

                // generate Standard Install event
                YSNEvent event = YSNEventFactory.getInstance().generateEvent(YSNSnoopy.YSNEventType.STANDARD, "app_install", 0, params, null, false, getContainerType(), getContainerState());
                // Stored but never passed to observers, and as a STANDARD event it gets no lseq,
                // so the lifecycle counter is not advanced by it.
                storeLifecycleEvent(event);
            }
            // Reached only when preferences held no value, so an existing stored timestamp is
            // never rewritten.
            setFirstVisitTimestamp(fvts);
        }

        // Add fvts to global params for all YSNEventStore
        for (YSNEventStore store : mStores) {
            // Unlike the lifecycle events, this value goes to every store, not just forwarding
            // stores.
            store.setGlobalParameter("fvisitts", String.valueOf(fvts));
        }

        // generate App Start event
        YSNEvent event = YSNEventFactory.getInstance().generateEvent(YSNSnoopy.YSNEventType.LIFECYCLE, LIFECYCLE_EVENT.app_start.toString(), 0, params, null, false, getContainerType(), getContainerState());
        storeLifecycleEvent(event);
        notifyEventObservers(event);
    }

    /**
     * Returns -1 when the preferences cannot be opened or hold no value; callers treat anything
     * not above zero as missing.
     */
    public long getFirstVisitTimestamp() {
        long fvts = -1;
        SharedPreferences vtsPrefs = getFirstVisitSharedPrefs();
        if (vtsPrefs != null) {
            fvts = vtsPrefs.getLong("fvisitts", fvts);
        } else {
            logErrorForInvalidSharedPrefs();
        }
        return fvts;
    }

    private void setFirstVisitTimestamp(long fvts) {
        // Zero or negative values are ignored, so the -1 "absent" marker is never persisted.
        if (fvts > 0) {
            SharedPreferences vtsPrefs = getFirstVisitSharedPrefs();
            if (vtsPrefs != null) {
                // commit writes synchronously, so the value is on disk before the app_start event
                // is built.
                vtsPrefs.edit().putLong("fvisitts", fvts).commit();
            } else {
                logErrorForInvalidSharedPrefs();
            }
        }
    }

    public void notifyEventObservers(YSNEvent event) {
        // Observable.notifyObservers does nothing unless the changed flag is set, and it clears
        // the flag afterwards, so this must precede every notification.
        setChanged();
        notifyObservers(event);
    }

    private void storeLifecycleEvent(YSNEvent event) {
        for (YSNEventStore store: mStores) {
            // Any other store type in mStores is skipped and never sees lifecycle or install
            // events.
            if (store instanceof YSNYI13NForwardingStore) {
                store.store(event);
            }
        }
    }

    private void logErrorForInvalidSharedPrefs() {
        // Both the log line and the invalid_prefs event are emitted only at Basic log level or
        // higher.
        if (mLogLevel.getVal() >= YSNSnoopy.YSNLogLevel.YSNLogLevelBasic.getVal()) {
            YSNLogger.logInfo("Invalid SharedPreferences for FIRST_VISIT_TIMESTAMP");
            YSNSnoopy.getInstance().logEvent("invalid_prefs", false, null, 3);
        }
    }

    public YSNActivityLifecycleCallbacks getActivityLifecycleCallback() {
        // Each call makes a new callback object, but all of them update the same counter and flag
        // in this generator.
        return new YSNActivityLifecycleCallbacks();
    }

    @TargetApi(14)
    class YSNActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        private YSNActivityLifecycleCallbacks() {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Decremented before the event is built so its container state already reflects the
            // pause.
            mResumed--;
            YSNAppLifecycleEventGenerator.this.handleApplicationDidEnterBackground();
        }

        @Override
        public void onActivityResumed(Activity activity) {
            mIsLaunching = false;
            mResumed++;
            YSNAppLifecycleEventGenerator.this.handleApplicationDidEnterForeground();
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }
    }

    public boolean isForeground() {
        return (mResumed > 0);
    }

    public String getContainerState() {
        // The launch flag takes precedence, so before any activity resumes, including during
        // handleApplicationStarted, the state is launching.
        return mIsLaunching? ContainerState.LAUNCHING.toString() : isForeground() ?
                ContainerState.FOREGROUND.toString() : ContainerState.BACKGROUND.toString();
    }

    public String getContainerType() {
        // The type is computed once and cached for all later events.
        if (mContainerType == null && mContainer != null) {
            mContainerType = mContainer.getContainerType().toString();
        }
        return mContainerType;
    }

    private SharedPreferences getFirstVisitSharedPrefs() {
        SharedPreferences vtsPrefs = null;
        int mode = Context.MODE_PRIVATE;
        if (CompatibilityUtil.isVersionGreaterThanOrEqualTo11()) {
            // On API 11 and later, multi-process mode makes each process of the app reread the
            // shared file instead of relying on a cached copy.
            mode = Context.MODE_MULTI_PROCESS;
        }
        if (mContext != null) {
            vtsPrefs = mContext.getSharedPreferences("firstVisit", mode);
        }
        return vtsPrefs;
    }
}
