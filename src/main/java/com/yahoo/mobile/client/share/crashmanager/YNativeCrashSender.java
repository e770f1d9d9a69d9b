package com.yahoo.mobile.client.share.crashmanager;

import android.app.Application;
import android.os.Build;

import com.yahoo.mobile.client.share.logging.Log;

import java.io.File;
import java.util.UUID;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.util.Installation;

/**
 * Hands the minidumps written by native crashes to the {@link YCrashReportSender}.
 */
class YNativeCrashSender {

    private static final String MINIDUMP_SUFFIX = ".dmp";

    private final Application mApp;
    private final File mDumpDir;
    private final YCrashReportSender mReportSender;

    YNativeCrashSender(final Application app, final String dumpDir, final YCrashReportSender reportSender) {
        mApp = app;
        // A relative dumpDir resolves against the process working directory.
        mDumpDir = new File(dumpDir);
        mReportSender = reportSender;
    }

    /**
     * Queues a report for each minidump in the dump directory, then deletes the minidump: the
     * queued report holds its own copy of the dump, so it is not sent twice.
     */
    void sendPendingMinidumps() {
        for (String name : YCrashManagerUtil.getFilenames(mDumpDir, MINIDUMP_SUFFIX)) {
            File dump = new File(mDumpDir, name);
            Log.i("YCrashManager", "Found minidump " + dump);
            // Each minidump gets its own report, with a fresh report ID from createReportData.
            mReportSender.queueReport(new YCrashReportWrapper(createReportData(), dump.getAbsolutePath()));
            // Runs only after queueReport returns; if queueReport throws, the dump stays on disk
            // and is picked up again on the next call.
            YCrashManagerUtil.deleteFile(dump);
        }
    }

    /**
     * The fields ACRA would collect for a Java crash, as far as they can be known after the
     * crashed process is gone. The report date comes from the minidump file itself.
     */
    private CrashReportData createReportData() {
        CrashReportData data = new CrashReportData();
        data.put(ReportField.REPORT_ID, UUID.randomUUID().toString());
        data.put(ReportField.PACKAGE_NAME, mApp.getPackageName());
        data.put(ReportField.PHONE_MODEL, Build.MODEL);
        data.put(ReportField.ANDROID_VERSION, Build.VERSION.RELEASE);
        // Uses the key=value form of ACRA's BUILD field, but holds only the fingerprint.
        data.put(ReportField.BUILD, "FINGERPRINT=" + Build.FINGERPRINT);
        // The same per-install ID that Java crash reports from this install carry.
        data.put(ReportField.INSTALLATION_ID, Installation.id(mApp));
        return data;
    }
}
