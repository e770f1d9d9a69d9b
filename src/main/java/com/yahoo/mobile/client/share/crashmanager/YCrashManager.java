package com.yahoo.mobile.client.share.crashmanager;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.yahoo.mobile.client.share.logging.Log;

import java.util.Map;

import org.acra.ACRA;
import org.acra.ACRAConfiguration;
import org.acra.ErrorReporter;
import org.acra.ExceptionHandlerInitializer;
import org.acra.ReportField;

/**
 * Entry point of the crash manager: catches uncaught exceptions (through ACRA) and, when enabled,
 * native crashes, and uploads them as Crash Manager reports.
 */
public class YCrashManager {

    /**
     * The ACRA fields that {@link YCrashReportWrapper} reads. Nothing else is collected, so no
     * slow or permission-bound collector (logcat, dropbox, device id) runs during a crash.
     */
    private static final ReportField[] REPORT_FIELDS = {
        ReportField.ANDROID_VERSION,
        ReportField.BUILD,
        ReportField.CUSTOM_DATA,
        ReportField.INSTALLATION_ID,
        ReportField.IS_SILENT,
        ReportField.PACKAGE_NAME,
        ReportField.PHONE_MODEL,
        ReportField.REPORT_ID,
        ReportField.STACK_TRACE,
        ReportField.USER_CRASH_DATE,
    };

    /**
     * Custom data key of the breadcrumbs report; {@link YCrashReportWrapper#logBytes()} reads it.
     */
    private static final String BREADCRUMBS_KEY = "breadcrumbs";

    /**
     * The instance is made lazily under the class lock in getInstance.
     */
    private static YCrashManager sInstance;

    private boolean mInitialized = false;
    private YCrashReportSender mReportSender;
    private YCrashBreadcrumbs mBreadcrumbs;
    private YCrashContext mCrashContext;

    private YCrashManager() {
    }

    public static synchronized YCrashManager getInstance() {
        if (sInstance == null) {
            sInstance = new YCrashManager();
        }
        return sInstance;
    }

    /**
     * Starts crash reporting. Only the first call does anything; errors are logged, never thrown,
     * so that a crash manager failure never stops the app from starting.
     * @param app The application
     * @param appId Application id from Crash Manager
     * @param enableNative true to report native crashes too
     */
    public synchronized void init(final Application app, final String appId, final boolean enableNative) {
        if (mInitialized) {
            Log.w("YCrashManager", "init called more than once");
            return;
        }
        // The flag is set before the work, so a failing init is not tried again.
        mInitialized = true;
        try {
            YCrashManagerConfig config = new YCrashManagerConfig().setNativeReportingEnabled(enableNative);
            initImpl(app, appId, config, System.currentTimeMillis());
        } catch (Exception e) {
            Log.e("YCrashManager", e);
        }
    }

    private void initImpl(final Application app, final String appId, final YCrashManagerConfig config,
            final long startMillis) throws Exception {
        // This stays null when the package cannot be found, and that null is passed on.
        PackageInfo pi = null;
        try {
            pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The sender and context treat a missing PackageInfo as an unknown version.
            Log.e("YCrashManager", e);
        }

        mReportSender = new YCrashReportSender(app, appId, config, pi);
        mBreadcrumbs = new YCrashBreadcrumbs();
        mCrashContext = new YCrashContext(app, startMillis, pi);

        ACRAConfiguration acraConfig = new ACRAConfiguration();
        acraConfig.setCustomReportContent(REPORT_FIELDS);
        // The log is set before ACRA.init, so ACRA's own messages go through YACRALog.
        ACRA.setLog(new YACRALog());
        // Reports left by an earlier process are looked for only once our sender is in place,
        // so that ACRA never hands them to a default sender.
        ACRA.init(app, acraConfig, false);
        ErrorReporter errorReporter = ACRA.getErrorReporter();
        errorReporter.setReportSender(mReportSender);
        errorReporter.setExceptionHandlerInitializer(new ExceptionHandlerInitializer() {
            @Override
            public void initializeExceptionHandler(final ErrorReporter reporter) {
                // This runs before each report, so the context and breadcrumbs are current at the
                // time of the crash.
                putCustomData(reporter);
            }
        });
        // This runs only after the sender is set, so earlier reports are uploaded by it.
        errorReporter.checkReportsOnApplicationStart();

        if (config.isNativeReportingEnabled()) {
            // Native crashes share the sender, the breadcrumbs and the context, so both kinds of
            // report carry the same data.
            YNativeCrashManager.init(app, mReportSender, mBreadcrumbs, mCrashContext);
        }
        Log.i("YCrashManager", "Crash reporting started for " + app.getPackageName());
    }

    /**
     * Called by ACRA just before each report is built: puts the app context and the breadcrumbs
     * into the custom data, which ACRA writes as "key = value" lines with newlines escaped.
     */
    private void putCustomData(final ErrorReporter reporter) {
        Map<String, String> data = mCrashContext.customData();
        if (data != null) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                // ACRA would write a null value as the text "null".
                if (entry.getValue() != null) {
                    reporter.putCustomData(entry.getKey(), entry.getValue());
                } else {
                    // Removing the key also clears a value left from an earlier report in this
                    // process.
                    reporter.removeCustomData(entry.getKey());
                }
            }
        }
        String breadcrumbs = mBreadcrumbs.toString();
        // An empty trail removes the key, so that breadcrumbs from an earlier report are not sent
        // again.
        if (breadcrumbs != null && breadcrumbs.length() > 0) {
            reporter.putCustomData(BREADCRUMBS_KEY, breadcrumbs);
        } else {
            reporter.removeCustomData(BREADCRUMBS_KEY);
        }
    }
}
