package com.yahoo.mobile.client.android.snoopy;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.TextUtils;

import com.yahoo.mobile.client.android.snoopy.logger.YSNLogger;
import com.yahoo.mobile.client.android.snoopy.tracker.YSNSnoopyTracker;
import com.yahoo.mobile.client.android.snoopy.util.CompatibilityUtil;
import com.yahoo.mobile.client.android.snoopy.util.SnoopyUtils;
import com.yahoo.mobile.client.share.logging.Log;
import com.yahoo.uda.yi13n.PageParams;
import com.yahoo.uda.yi13n.YI13N;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The main class that holds and manages the instance of the Snoopy Library.
 */
public class YSNSnoopy extends Observable {
    /**
     * Enum class defining the environment of Instrumentation.
     */
    public enum YSNEnvironment {
        DEVELOPMENT,
        DOGFOOD,
        PRODUCTION;

        @Override
        public String toString() {
            String s = "";
            switch (this) {
                case DEVELOPMENT:
                    s = "dev";
                    break;
                case DOGFOOD:
                    s = "dogfood";
                    break;
                case PRODUCTION:
                    s = "prod";
                    break;
            }
            return s;
        }
    }

    /**
     * Enum class defining the Logging level.
     */
    public enum YSNLogLevel {

        YSNLogLevelNone(0),
        YSNLogLevelBasic(1),
        YSNLogLevelVerbose(2);

        private Integer val;

        YSNLogLevel(int val) {
            this.val = val;
        }

        public int getVal() {
            return val;
        }
    }

    /**
     * Enum class defining the type of event.
     */
    public enum YSNEventType {

        STANDARD,
        SCREENVIEW,
        LIFECYCLE,
        TIMED_START,
        TIMED_END,
        NOTIFICATION
    }

    /**
     * Enum class defining the type of telemetry event.
     */
    public enum YSNTelemetryEventType {

        YSNTelemetryEventTypeTimeable(1),
        YSNTelemetryEventTypeNetworkComm(2),
        YSNTelemetryEventTypeParse(3),
        YSNTelemetryEventTypeViewRender(4),
        YSNTelemetryEventTypeImageDownload(5);

        protected final int val;

        YSNTelemetryEventType(int v) {
            val = v;
        }
    }

    private volatile boolean mStartCalled = false;
    private String mFlurryApiKey;
    private YSNForwarder mForwarder;
    private List<YSNEventStore> mStores;
    private YSNAppLifecycleEventGenerator mLifecycleEventGenerator;

    protected YSNEnvironment mEnvironment;

    private boolean mLocationTrackingEnabled = false;
    private boolean mOptOutTargeting = false;
    private YSNLogLevel mLogLevel = YSNLogLevel.YSNLogLevelNone;
    private boolean mDelayFlush = false;

    private boolean mPulseEnabled = false;

    private AtomicLong mSeqId = new AtomicLong(0);

    private Map<String, Integer> mGlobalParamInt = new ConcurrentHashMap<>();
    private Map<String, String> mGlobalParamString = new ConcurrentHashMap<>();

    private static volatile YSNSnoopy instance;
    private static final Object ysnLock = new Object();

    /**
     * Carries the information about how Snoopy should be initialized.
     * Use a {@link SnoopyOptions} constructor to initialize this object
     * with its parameters. The Flurry API key can be supplied through
     * {@link #setFlurryApiKey(String)}.
     */
    public static class SnoopyOptions {
        protected String propertyId;
        protected String projectId;
        protected String spaceId;
        protected YSNEnvironment environment;
        protected Application application;

        /**
         * Default constructor.
         *
         * @param propertyId Property ID for the application in YMETA.
         * @param projectId  Project ID for the application (required).
         * @param spaceId    Space ID for the application (required).
         * @param env        Environment particular application is running in.
         * @param app        Context of the application (required).
         */
        public SnoopyOptions(String propertyId, String projectId, String spaceId,
                             YSNSnoopy.YSNEnvironment env, Application app) {
            this.propertyId = propertyId;
            this.projectId = projectId;
            this.spaceId = spaceId;
            this.environment = env;
            this.application = app;
        }

        /**
         * Deprecated, use {@link SnoopyOptions(String, String, String, YSNSnoopy.YSNEnvironment, Application)} instead.
         *
         * @param projectId Project ID for the application.
         * @param spaceId   Space ID for the application.
         * @param env       Environment particular application is running in.
         * @param app       Context of the application (required).
         */
        @Deprecated
        public SnoopyOptions(String projectId, String spaceId, YSNSnoopy.YSNEnvironment env, Application app) {
            this(null, projectId, spaceId, env, app);
        }

        private SnoopyOptions() {
            // Do nothing
        }

        /**
         * This method sets the Flurry API key that can be used
         * or supplied for Flurry Integration
         * It is a builder-ish method
         * @param key Flurry API key
         * @return Reference to the {@link SnoopyOptions} object
         */
        public SnoopyOptions setFlurryApiKey(String key) {
            YSNSnoopy.getInstance().mFlurryApiKey = key;
            return this;
        }
    }

    ;

    private YSNSnoopy() {
    }

    ;

    /**
     * @return The singleton object of Snoopy
     */
    public static YSNSnoopy getInstance() {
        if (instance == null) {
            synchronized (ysnLock) {
                if (instance == null) {
                    instance = new YSNSnoopy();
                }
            }
        }
        return instance;
    }

    ;

    /**
     * Use this method to begin instrumenting your app. This method needs to be invoked before the first call is logged and the environment for
     * Instrumentation and the context of application should be passed. In case this method is called multiple times, only the first call to
     * <code>start()</code> is taken cared of.
     *
     * @param options {@link SnoopyOptions} carrying information for how to initialize Snoopy.
     */
    public synchronized void start(SnoopyOptions options) {
        if (options != null) {
            this.start(options.propertyId, options.projectId, options.spaceId, options.environment, options.application);
        } else {
            // options object is a mandatory parameter
            SnoopyUtils.logException(new IllegalArgumentException("$NPY started with invalid parameters"), null);
        }
    }

    /**
     * @param propertyId Property ID for the application in YMETA.
     * @param projectId  Project ID for the application (required).
     * @param spaceId    Space ID for the application (required).
     * @param env        Environment particular application is running in.
     * @param app        Context of the application (required).
     */
    public synchronized void start(String propertyId, String projectId, String spaceId, YSNEnvironment env, final Application app) {
        // Only the first call does any work; mStartCalled is set further down, so an early return
        // on a null app, null context or wrong thread leaves it false and a later call can retry.
        if (!mStartCalled) {
            if (env == null) {
                env = YSNEnvironment.PRODUCTION;
            }
            // mLogLevel is read with getVal() below and in every logging path, so it must never be
            // left null.
            if (mLogLevel == null) {
                mLogLevel = YSNLogLevel.YSNLogLevelNone;
            }

            mEnvironment = env;
            // The store list is created before the argument checks so that logEvent never meets a
            // null list, even after an early return.
            mStores = new ArrayList<>();
            if (app == null) {
                SnoopyUtils.logException(new IllegalArgumentException("Application is null"), env);
                return;
            }
            final Context context = app.getApplicationContext();
            if (context == null) {
                SnoopyUtils.logException(new IllegalArgumentException("Context is null"), env);
                return;
            }

            // A missing property ID is only reported; startup carries on and the "app_ptyid"
            // global parameter is simply not added.
            if (TextUtils.isEmpty(propertyId)) {
                SnoopyUtils.logException(new IllegalArgumentException("SpaceID, YWA_ProjectID and YMETA Property_ID are required to initialize Snoopy. " +
                        "Please refer to docs.example/mobileappids or docs.example/newanalyticskeys for more information."),env);
            }

            // The YI13N store, forwarder and observer are set up only when both projectId and
            // spaceId are non-null; with neither set, only the Flurry store (if a key was given)
            // receives events.
            if (isBuiltForYI13N(projectId, spaceId)) {
                YSNSnoopyTracker.getInstance().initTracker(context);

                // This check runs after the tracker is initialised but before any store is built,
                // so a call off the main thread returns with no stores and mStartCalled still
                // false.
                if (!isMainThread()) {
                    SnoopyUtils.logException(new IllegalStateException("Start method not called on Main thread!"), env);
                    return;
                }
                addObserver(YSNEventFactory.getInstance());

                mForwarder = new YSNForwarder(projectId, spaceId);
                YSNEventStore yi13nStore = new YSNYI13NForwardingStore(context,
                        projectId, spaceId, env, mLocationTrackingEnabled, mOptOutTargeting, mLogLevel, mDelayFlush);
                // Add propertyId as global param
                if (propertyId != null) {
                    yi13nStore.setGlobalParameter("app_ptyid", propertyId);
                }
                mStores.add(yi13nStore);
            }
            // Flurry is used only when setFlurryApiKey was called before start, since the key is
            // read here and never again.
            if (isBuiltForFlurry()) {
                YSNEventStore flurryStore = new YSNFlurryForwardingStore(app.getApplicationContext(), mFlurryApiKey, mLogLevel, env, mPulseEnabled);
                mStores.add(flurryStore);
            }

            new YSNSnoopyEnvironment(context, mStores, env, mLogLevel, mFlurryApiKey);
            // The flag is set before the buffered global parameters are flushed, so a
            // setGlobalParameter call from here on goes straight to the stores instead of the
            // pending maps.
            mStartCalled = true;

            // Parameters set before start were buffered in mGlobalParamInt and mGlobalParamString;
            // they are pushed to every store now, ints first, then strings.
            applyGlobalParametersToStore();
            mLifecycleEventGenerator = new YSNAppLifecycleEventGenerator(mStores, context, mLogLevel);
            mLifecycleEventGenerator.handleApplicationStarted();

            registerLifecycleCallback(app);

            Log.d("$NPY", "Start method of $NPY called");

            // Add install referer after global params
            SharedPreferences sharedPreferences = context.getSharedPreferences("com.yahoo.mobile.client.android.snoopy.partner",
                    Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                // The referrer is set after the buffered parameters, so it replaces any "referrer"
                // value the app set before start.
                String referrer = sharedPreferences.getString("INSTALL_REFERRER", null);
                if (referrer != null) {
                    YSNSnoopy.getInstance().setGlobalParameter("referrer", referrer);
                }

                // The bcookie event is only logged in development with at least basic logging
                if (mLogLevel.getVal() < YSNLogLevel.YSNLogLevelBasic.getVal() ||
                        mEnvironment != YSNEnvironment.DEVELOPMENT) {
                    return;
                }

                YIDCookie.getBcookie(new YIDCookie.SnoopyGetBcookieCallBack() {
                    @Override
                    public void onCompleted(String bcookie, YSNSnoopyError error) {
                        Map<String, Object> params = new HashMap<>();
                        final String bCookieKey = "bcookie";
                        if (bcookie != null) {
                            params.put(bCookieKey, bcookie);
                        } else {
                            params.put(bCookieKey, null);
                        }
                        // Reason code 3 sets both bits 1 and 2, so any store that accepts either
                        // one receives this event.
                        YSNSnoopy.getInstance().logEvent(bCookieKey, false, params, 3);
                    }
                });
            }
        }
    }

    @TargetApi(14)
    private void registerLifecycleCallback(final Application app) {
        // Activity lifecycle callbacks exist only from API 14, so on older devices only
        // handleApplicationStarted reports the launch.
        if (CompatibilityUtil.isVersionGreaterThanOrEqual14()) {
            app.registerActivityLifecycleCallbacks(mLifecycleEventGenerator.getActivityLifecycleCallback());
        }
    }

    /**
     * Log an event.
     *
     * @param spaceid    spaceid
     * @param type       event type
     * @param withinApp  QOI field
     * @param params     event parameters
     * @param linkViews  linkviews metadata for the event.
     * @param reasonCode reason code denoting what upload mechanism to use, DirectToNetwork or DB first.
     * @param sdktype    SDK type
     */
    private void logEvent(String name, long spaceid, YSNEventType type, boolean withinApp, Map<String, Object> params,
                          List<Map<String, String>> linkViews, int reasonCode, String sdktype) {
        // hasSnoopyStarted throws in DEVELOPMENT before start has completed; in other environments
        // the event is dropped.
        if (name == null || !hasSnoopyStarted()) {
            return;
        }
        // Names starting with "app_" are kept for lifecycle events and are rejected here, so every
        // public logEvent and logScreenView path obeys the same rule.
        if (name.startsWith("app_")) {
            Log.w("$NPY", "The event " + name + " cannot be logged." +
                    " Please remove the prefix 'app_' from your event name." +
                    " All event names starting with 'app_' are reserved for system and lifecycle events.");
            return;
        }
        if (params == null) {
            params = new HashMap<>();
        }
        // LAUNCHING with an APP container is used only while no lifecycle generator exists yet.
        String mContainerType = YSNContainer.ContainerType.APP.toString();
        String mContainerState = YSNAppLifecycleEventGenerator.ContainerState.LAUNCHING.toString();
        if (mLifecycleEventGenerator != null) {
            mContainerType = mLifecycleEventGenerator.getContainerType();
            mContainerState = mLifecycleEventGenerator.getContainerState();
        }
        if (type == YSNEventType.NOTIFICATION) {
            mContainerType = YSNContainer.ContainerType.NOTIFICATION.toString();
        }
        // Zero means no code was chosen and becomes 2. Codes are bit masks matched against each
        // store, e.g. code 3 reaches a store whose mask is 1 or 2, and code 2 skips a store whose
        // mask is 1.
        if (reasonCode == 0) {
            reasonCode = 2;
        }
        YSNEvent event = YSNEventFactory.getInstance().generateEvent(type, name, spaceid, params,
                linkViews, withinApp, mContainerType, mContainerState, sdktype, this.getSequenceId());
        for (YSNEventStore store : mStores) {
            // Each store gets its own copy of the map, so changes one store makes to the params do
            // not show up in the next store. The map is a shallow copy, so the values inside are
            // shared.
            event.mParams = shallowCopy(params);
            int validStoreCode = store.getValidReasonCodeForStore();
            if ((validStoreCode & reasonCode) != 0) {
                store.store(event);
                if (store instanceof YSNYI13NForwardingStore) {
                    // Observers are notified once per event, and only through the YI13N store, so
                    // an event that YI13N does not accept never reaches them.
                    this.notifyEventObservers(event);
                }
            }
        }
    }

    long getSequenceId() {
        // Returns the current value and then increments it, so ids start at 0 and are unique
        // across threads.
        return mSeqId.getAndIncrement();
    }

    private void logEvent(String name, long spaceid, YSNEventType type, boolean withinApp, Map<String, Object> params,
                          List<Map<String, String>> linkViews, int reasonCode) {
        this.logEvent(name, spaceid, type, withinApp, params, linkViews, reasonCode, null);
    }

    /**
     * Logs a non-screenview event to the backend.
     *
     * @param name       Event name.
     * @param withinApp  If event is user-initiated.
     * @param reasonCode Reason code denoting what upload mechanism to use, DirectToNetwork or DB first.
     */
    public void logEvent(String name, boolean withinApp, int reasonCode) {
        this.logEvent(name, withinApp, null, reasonCode);
    }

    /**
     * Logs a non-screenview event to the backend that contains event parameters.
     *
     * @param name       Event name.
     * @param withinApp  If event is user-initiated.
     * @param params     Event parameters
     * @param reasonCode Reason code denoting what upload mechanism to use, DirectToNetwork or DB first.
     */
    public void logEvent(String name, boolean withinApp, Map<String, Object> params, int reasonCode) {
        this.logEvent(name, 0, withinApp, params, reasonCode);
    }

    /**
     * Logs a non-screenview event to the backend that contains event parameters and a spaceID.
     *
     * @param spaceid    SpaceID corresponding to module and activity emitting the event.
     * @param name       Event name.
     * @param withinApp  If event is user-initiated.
     * @param params     Event parameters
     * @param reasonCode Reason code denoting what upload mechanism to use, DirectToNetwork or DB first.
     */
    public void logEvent(String name, long spaceid, boolean withinApp, Map<String, Object> params, int reasonCode) {
        this.logEvent(name, spaceid, withinApp, params, null, reasonCode);
    }

    /**
     * Logs a non-screenview event to the backend that contains event parameters and a spaceID.
     *
     * @param spaceid    SpaceID corresponding to module and activity emitting the event.
     * @param name       Event name.
     * @param withinApp  If event is user-initiated.
     * @param params     Event parameters
     * @param reasonCode Reason code denoting what upload mechanism to use, DirectToNetwork or DB first.
     * @param linkViews  Link view metadata associated with the event.
     */
    public void logEvent(String name, long spaceid, boolean withinApp, Map<String, Object> params,
                         List<Map<String, String>> linkViews, int reasonCode) {
        this.logEvent(name, spaceid, YSNEventType.STANDARD, withinApp, params, linkViews, reasonCode);
    }

    /**
     * Logs a screenview event to the backend.
     *
     * @param name       Event name.
     * @param withinApp  If event is user-initiated.
     * @param params     Event parameters.
     * @param reasonCode Reason code denoting what upload mechanism to use, DirectToNetwork or DB first.
     */
    public void logScreenView(String name, boolean withinApp, Map<String, Object> params, int reasonCode) {
        this.logScreenView(name, 0, withinApp, params, reasonCode);
    }

    /**
     * Logs a screenview event to the backend.
     *
     * @param spaceid    SpaceID corresponding to module and activity emitting the event.
     * @param name       Event name.
     * @param withinApp  If event is user-initiated.
     * @param params     Event parameters.
     * @param reasonCode Reason code denoting what upload mechanism to use, DirectToNetwork or DB first.
     */
    public void logScreenView(String name, long spaceid, boolean withinApp, Map<String, Object> params, int reasonCode) {
        this.logScreenView(name, spaceid, withinApp, params, null, reasonCode);
    }

    /**
     * Logs a screenview event to the backend.
     *
     * @param spaceid    SpaceID corresponding to module and activity emitting the event.
     * @param name       Event name.
     * @param withinApp  If event is user-initiated.
     * @param params     Event parameters.
     * @param linkViews  Link view metadata associated with the event.
     * @param reasonCode Reason code denoting what upload mechanism to use, DirectToNetwork or DB first.
     */
    public void logScreenView(String name, long spaceid, boolean withinApp, Map<String, Object> params,
                              List<Map<String, String>> linkViews, int reasonCode) {
        this.logEvent(name, spaceid, YSNEventType.SCREENVIEW, withinApp, params, linkViews, reasonCode);
    }

    /**
     * Set key/value for a String.
     * The key-value pair of parameters that can be sent on all messages.
     *
     * @param key   key of the param
     * @param value value of the param
     */
    public synchronized void setGlobalParameter(String key, String value) {
        // Download and attribution keys go straight to YI13N and are never buffered or sent to the
        // stores, even before start.
        if (key != null && key.equals("tsrc")) {
            YI13N.getInstance().setDownloadPartner(value);
        } else if (key != null && key.equals("_pnr")) {
            YI13N.getInstance().setDownloadReferrer(value);
        } else if (key != null && key.equals("_dtr")) {
            YI13N.getInstance().setDownloadDistributor(value);
        } else if (key != null && key.equals("prop")) {
            // "prop" must be an Integer; a String value is dropped and, at Basic level or higher,
            // only logged.
            if (mLogLevel.getVal() >= YSNLogLevel.YSNLogLevelBasic.getVal()) {
                Log.d("$NPY", "Global param " + key + " not set! The value should be an Integer");
            }
        } else {
            // Before start the value is only buffered, and a later value for the same key replaces
            // the earlier one. A null key or value would fail in ConcurrentHashMap.
            if (hasSnoopyStarted()) {
                setGlobalParameterToStore(key, value);
            } else {
                mGlobalParamString.put(key, value);
            }
        }
    }

    /**
     * Set key/value for an integer.
     * The key-value pair of parameters that can be sent on all messages.
     *
     * @param key   key of the param
     * @param value value of the param
     */
    public synchronized void setGlobalParameter(String key, Integer value) {
        // These three keys take only Strings, so an Integer value for them is dropped.
        if (key != null && (key.equals("tsrc") ||
                key.equals("_pnr") ||
                key.equals("_dtr"))) {
            if (mLogLevel.getVal() >= YSNLogLevel.YSNLogLevelBasic.getVal()) {
                Log.d("$NPY", "Global param " + key + " not set! The value should be an String");
            }
        } else if (key != null && key.equals("prop")) {
            YI13N.getInstance().setOneTrackProperty(value);
        } else {
            if (hasSnoopyStarted()) {
                setGlobalParameterToStore(key, value);
            } else {
                mGlobalParamInt.put(key, value);
            }
        }
    }

    /**
     * Return the Project ID of the application.
     *
     * @return Null if YI13N was not initialized properly. The project ID otherwise.
     */
    public String getApplicationProjectId() {
        // Stays null unless start reached the YI13N branch with both IDs present.
        return mForwarder == null ? null : mForwarder.getProjectId();
    }

    private void notifyEventObservers(YSNEvent ev) {
        // Only screenviews reach the observers; other event types are passed over quietly.
        if (ev.mEventType == YSNEventType.SCREENVIEW) {
            // java.util.Observable skips notifyObservers unless setChanged was called first.
            this.setChanged();
            this.notifyObservers(ev);
        }
    }

    private boolean isMainThread() {
        return (Looper.myLooper() == Looper.getMainLooper());
    }

    private boolean hasSnoopyStarted() {
        boolean hasStarted = true;
        if (!mStartCalled) {
            hasStarted = false;
            String errorMsg = "$NPY has not been initialized!";
            if (mEnvironment == YSNEnvironment.DEVELOPMENT) {
                throw new IllegalStateException(errorMsg);
            } else {
                Log.d("$NPY", errorMsg);
            }
        }
        return hasStarted;
    }

    /**
     * Log telemetry event.
     *
     * @param type type of telemetry being logged.
     * @param json json formatted dictionary of objects representing the
     *             telemetry. Format and parameters can be defined by team.
     */
    public void logTelemetry(YSNTelemetryEventType type, String json) {
        // Set default to download image and fire it off via yi13n
        YSNTelemetryEventType localType = type == null ? YSNTelemetryEventType.YSNTelemetryEventTypeImageDownload : type;
        YI13N.TelemetryEventType yi13nType;

        switch (localType) {
            case YSNTelemetryEventTypeTimeable:
                yi13nType = YI13N.TelemetryEventType.TelemetryEventTypeTimeable;
                break;
            case YSNTelemetryEventTypeNetworkComm:
                yi13nType = YI13N.TelemetryEventType.TelemetryEventTypeNetworkComm;
                break;
            case YSNTelemetryEventTypeParse:
                yi13nType = YI13N.TelemetryEventType.TelemetryEventTypeParse;
                break;
            case YSNTelemetryEventTypeViewRender:
                yi13nType = YI13N.TelemetryEventType.TelemetryEventTypeViewRender;
                break;
            case YSNTelemetryEventTypeImageDownload:
            default:
                yi13nType = YI13N.TelemetryEventType.TelemetryEventTypeImageDownload;
        }
        // This call does not check hasSnoopyStarted, so telemetry is sent even before start.
        YI13N.getInstance().logTelemetry(yi13nType, json);

        if (mLogLevel.getVal() >= YSNLogLevel.YSNLogLevelBasic.getVal()) {
            String telemetryDescription = "Telemetry - TelemetryType: " + yi13nType + ", TelemetryJSON: " + json;
            YSNLogger.logInfo(telemetryDescription);
            YSNSnoopyTracker.getInstance().sendToTracker(telemetryDescription);
        }
    }

    /**
     * Log an event directly through YI13N.
     *
     * @param eventName  Name of the event.
     * @param params     Page Params including metadata about the event.
     * @param samplingPc The percentage of images to be requested.
     */
    public void logDirectEvent(String eventName, Map<String, Object> params, int samplingPc) {
        PageParams pageParams = SnoopyUtils.getPageParamsFromMap(params);
        YI13N.getInstance().logDirectEvent(eventName, pageParams, samplingPc);
        this.logTracker(eventName, pageParams, params, samplingPc);
    }

    /**
     * Log Privacy policy, bcookie retrieval.
     */
    protected void logPrivacyPolicyGlobalParams() {
        if (mStores != null) {
            for (final YSNEventStore store : mStores) {
                // Only stores whose mask has bit 1 receive the privacy and bcookie parameters.
                if ((store.getValidReasonCodeForStore() & 1) != 0) {
                    store.setGlobalParameter("adoptout", String.valueOf(YIDCookie.getEffectiveAdsOptout()));

                    String bcookie = YIDCookie.getCachedBcookie();
                    // An empty cached bcookie counts as missing. The fetch runs asynchronously, so
                    // "bcookie" may be set after "aocookie".
                    if ((bcookie == null) || (bcookie != null && bcookie.equals(""))) {
                        YIDCookie.getBcookie(new YIDCookie.SnoopyGetBcookieCallBack() {
                            @Override
                            public void onCompleted(String bcookie, YSNSnoopyError error) {
                                store.setGlobalParameter("bcookie", bcookie);
                            }
                        });
                    } else {
                        store.setGlobalParameter("bcookie", bcookie);
                    }
                    store.setGlobalParameter("aocookie", YIDCookie.getEffectiveAOCookie());
                }
            }
        }
    }

    private boolean isBuiltForYI13N(String projectId, String spaceId) {
        return (projectId != null && spaceId != null);
    }

    private void logTracker(String eventName, PageParams pageParams, Map<String, Object> params, int samplingPc) {
        if (mLogLevel.getVal() >= YSNLogLevel.YSNLogLevelBasic.getVal()) {
            // The text comes from the raw params map, not pageParams; it is null only when
            // pageParams is null.
            String pageParamsDescription = pageParams == null ? null : params.toString();
            String directEventDescription = "LogDirect - EventName: " + eventName + ", PageParams: " + pageParamsDescription + ", SamplingPercentage: " + samplingPc;
            YSNLogger.logInfo(directEventDescription);
            YSNSnoopyTracker.getInstance().sendToTracker(directEventDescription);
        }
    }

    private boolean isBuiltForFlurry() {
        return mFlurryApiKey != null;
    }

    private Map<String, Object> shallowCopy(Map<String, Object> oldMap) {
        // The copy has its own entries, but the value objects are shared with the caller's map.
        Map<String, Object> newMap = new HashMap<>(oldMap);
        return newMap;
    }

    private void applyGlobalParametersToStore() {
        Iterator globalparamIterator = mGlobalParamInt.entrySet().iterator();

        while (globalparamIterator.hasNext()) {
            Map.Entry intpair = (Map.Entry) globalparamIterator.next();
            String key = (String) intpair.getKey();
            Integer value = (Integer) intpair.getValue();
            setGlobalParameterToStore(key, value);
        }
        globalparamIterator = mGlobalParamString.entrySet().iterator();
        while (globalparamIterator.hasNext()) {
            Map.Entry stringpair = (Map.Entry) globalparamIterator.next();
            String key = (String) stringpair.getKey();
            String value = (String) stringpair.getValue();
            setGlobalParameterToStore(key, value);
        }
    }

    private void setGlobalParameterToStore(String key, Integer value) {
        for (final YSNEventStore store : mStores) {
            store.setGlobalParameter(key, value);
        }
    }

    private void setGlobalParameterToStore(String key, String value) {
        for (final YSNEventStore store : mStores) {
            store.setGlobalParameter(key, value);
        }
    }
}
