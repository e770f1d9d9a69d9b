/*
 * Initializes the app's SDKs and services against one Application, in the fixed order that setup()
 * runs. The dependency-injection step registers PrestoModule and resolves the theme manager and
 * the live bot list manager into fields. The theme and live-bot steps later read those fields, so
 * they depend on that step having run first. Theme data is parsed from a raw JSON resource on the
 * calling thread. The live bot list load starts a network fetch whose results are handled on the
 * main thread.
 */
package com.yahoo.presto.app;

import android.app.Application;
import android.util.JsonReader;

import com.flurry.android.FlurryAgent;
import com.yahoo.mobile.client.android.libs.feedback.FeedbackActivityLifecycleCallbacks;
import com.yahoo.mobile.client.android.snoopy.YSNSnoopy;
import com.yahoo.mobile.client.share.crashmanager.YCrashManager;
import com.yahoo.mobile.client.share.metrics.MetricsUnit;
import com.yahoo.mobile.client.share.metrics.StopWatch;
import com.yahoo.mobile.client.share.telemetry.TelemetryLog;
import com.yahoo.presto.R;
import com.yahoo.presto.bot.LiveBotListManager;
import com.yahoo.presto.data.PrestoModule;
import com.yahoo.presto.theme.ThemeManager;
import com.yahoo.presto.utils.AccountUtils;
import com.yahoo.presto.utils.FeatureControlUtils;
import com.yahoo.presto.utils.IOUtil;
import com.yahoo.presto.utils.Log;
import com.yahoo.presto.utils.TelemetryUtil;
import com.yahoo.squidi.DependencyInjectionService;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;

/**
 * Central place for setting up the SDKs and services that need the {@link Application}.
 */
public class PrestoContextualizer {
    /**
     * Set by setupDependencyInjection and null until then, so setupThemeManager must not run
     * before it.
     */
    private ThemeManager themeManager;
    /**
     * Also resolved in setupDependencyInjection; setupLiveBotsManager calls load() on it and would
     * throw NullPointerException if injection had not run.
     */
    private LiveBotListManager liveBotListManager;
    private final Application application;
    private final TelemetryUtil telemetryUtil;

    public PrestoContextualizer(Application application, TelemetryUtil telemetryUtil) {
        this.application = application;
        this.telemetryUtil = telemetryUtil;
    }

    /**
     * Injection must run before setupThemeManager and setupLiveBotsManager, which use the managers
     * it resolves; each step is protected, so a subclass can override one step on its own.
     */
    public void setup() {
        setupCrashManager();
        setupDependencyInjection();
        setupFlurry();
        setupSnoopy();
        setupYConfig();
        setupThemeManager();
        setupFeedbackSDK();
        setupTelemetry();
        setupLiveBotsManager();
    }

    protected void setupCrashManager() {
        final boolean sendLogcatEnabled = true;
        YCrashManager.getInstance().init(
                application, "YOUR_FLURRY_API_KEY", sendLogcatEnabled
        );
    }

    protected void setupDependencyInjection() {
        // --- Setup dependency injection module ---
        DependencyInjectionService.addModule(new PrestoModule(application, telemetryUtil));

        // --- Resolve the managers from the injection service ---
        themeManager = DependencyInjectionService.getInstance(ThemeManager.class);
        // Both managers come from the module added just above, so addModule must come first; each
        // lookup happens once and the result is kept in a field.
        liveBotListManager = DependencyInjectionService.getInstance(LiveBotListManager.class);
    }

    protected void setupFlurry() {
        // --- Setup Flurry ---
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(application, "YOUR_FLURRY_API_KEY");
    }

    protected void setupLiveBotsManager() {
        // Returns before the network part finishes, but it may already notify listeners
        // synchronously if bots were found in the database.
        liveBotListManager.load();
    }

    protected void setupSnoopy() {
        // --- Setup Snoopy ---
        final YSNSnoopy.SnoopyOptions snoopyOptions = new YSNSnoopy.SnoopyOptions(
                "YOUR_SNOOPY_SITE_ID",
                "YOUR_SNOOPY_SPACE_ID",
                "YOUR_SNOOPY_DEBUG_SPACE_ID",
                YSNSnoopy.YSNEnvironment.PRODUCTION,
                application);
        snoopyOptions.setFlurryApiKey("YOUR_FLURRY_API_KEY");
        YSNSnoopy.getInstance().start(snoopyOptions);
    }

    protected void setupYConfig() {
        // --- Setup YConfig ---
        FeatureControlUtils.initConfigManager(application);
    }

    /**
     * Enables telemetry tracking, timing the initialization with a StopWatch.
     */
    protected void setupTelemetry() {
        // Only the enableTracking call between start() and stop() is timed.
        StopWatch initTimeStopWatch = new StopWatch("PstoCtx", "initTelemetry", MetricsUnit.ms);

        initTimeStopWatch.start();
        TelemetryLog.getInstance().enableTracking(true, application);
        initTimeStopWatch.stop();
    }

    protected void setupThemeManager() {
        // No scheduler is given, so subscribe() runs call() synchronously on the calling thread,
        // and parsing finishes before setup() moves on to the feedback step.
        Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                JsonReader reader = null;
                try {
                    reader = new JsonReader(
                            new InputStreamReader(
                                    application.getResources().openRawResource(R.raw.presto_themes), "UTF-8"
                            )
                    );
                    // Read the themes:v1 section of the raw themes resource
                    reader.beginObject();
                    // themeManager.load must consume the whole themes:v1 value and leave the
                    // reader at the next name, or the following nextName fails; for {"themes:v1":
                    // ..., "other": ...} the first value is loaded and "other" is skipped.
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        if ("themes:v1".equals(name)) {
                            themeManager.load(reader);
                        } else {
                            // -- Skip any value that isn't recognized ---
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                } catch (IOException e) {
                    // I/O errors are ignored; the reader is still closed below
                } catch (RuntimeException e) {
                    // IllegalStateException from an unexpected token type lands here and is
                    // logged; no exception leaves call(), so setup() carries on.
                    Log.w("PstoCtx", "PrestoContextualizer", e);
                } catch (Exception e) {
                    Log.w("PstoCtx", "PrestoContextualizer", e);
                } finally {
                    // Runs on every path, including when the reader was never built and is still
                    // null.
                    IOUtil.safeClose(reader);
                }
            }
        }).subscribe();
    }

    protected void setupFeedbackSDK() {
        // --- Set-up Feedback SDK ---
        com.yahoo.mobile.client.share.logging.Log.Initialize(application);
        final String[] tags = {"crash", "outage", "other"};
        final ArrayList<String> feedbackTagList = new ArrayList<String>(Arrays.asList(tags));
        final List<String> userList = new ArrayList<>();
        // The list stays empty when no user id is available; getuserId is called a second time to
        // fetch the value that is added.
        if (AccountUtils.getuserId(application) != null) {
            userList.add(AccountUtils.getuserId(application));
        }
        // All three flags are false here; the user list and the tags go in as list values under
        // their own keys.
        final Map<String, Object> options = new HashMap<>();
        options.put("DogfoodVersion", false);
        options.put("ShowFloatingActionButton", false);
        options.put("EnableShakeNBake", false);
        options.put("UserList", userList);
        options.put("ProductSpecificTags", feedbackTagList);
        // Registered on the Application, so the callbacks receive the lifecycle events of every
        // activity from then on.
        application.registerActivityLifecycleCallbacks(
                new FeedbackActivityLifecycleCallbacks(
                        application, "YOUR_FLURRY_API_KEY", options
                )
        );
    }
}
