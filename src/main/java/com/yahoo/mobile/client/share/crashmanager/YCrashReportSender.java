/*
 * Persists ACRA crash reports as files in the app's files directory and uploads them one at a time
 * from a single-thread scheduled executor. send and queueReport filter each report by version code
 * and daily count. They write the report as a length-prefixed multipart payload into a temp file,
 * rename it on success, and then kick the executor. Each scheduled pass takes the first stored
 * report still under its daily cap, posts it to the crash or handled-exception URL, and
 * reschedules itself while eligible reports remain. mSendInterval adapts the spacing to throttling
 * and server errors, and the constructor starts a pass immediately.
 */
package com.yahoo.mobile.client.share.crashmanager;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.yahoo.mobile.client.crashmanager.utils.MultiPartForm;
import com.yahoo.mobile.client.share.logging.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.json.JSONException;

/**
 * Implements {@link ReportSender} to process ACRA's crash reports detected by the {@link YCrashManager}.
 */
class YCrashReportSender implements ReportSender {

    private final Application mApp;
    private final File mReportDir;
    private final URL mCrashReportURL;
    private final URL mExceptionReportURL;
    /**
     * There is a single worker thread, so only one send pass runs at a time; mFuture holds the
     * most recently scheduled pass.
     */
    private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * The three lazy-load flags are set on the first save, so the build id, tags and username are
     * each looked up once per instance.
     */
    private boolean mBuildIdIsLoaded = false;
    private String mBuildId;
    /**
     * Gap in milliseconds between consecutive uploads: reset to 10000 after a 2xx or 4xx, set to
     * 60000 after a 429, and otherwise multiplied by 1.5 up to 3600000.
     */
    private long mSendInterval = 10000L;
    /**
     * Counts consecutive 429 replies and is clamped at 3; at 3, a throttled crash report is
     * deleted instead of retried.
     */
    private int mThrottledCount = 0;
    private boolean mTagsIsLoaded = false;
    private Map<String, String> mTags;
    private boolean mUsernameIsLoaded = false;
    private String mUsername;
    private PackageInfo mPackageInfo;
    /**
     * startSendingImpl reads and replaces this only while holding the instance lock.
     */
    private Future mFuture;

    /**
     * Constructor.
     * @param app Application instance
     * @param appId Application id from Crash Manager.
     * @param config For obtaining base URL for Crash Manager web service.
     * @param pi PackageInfo can be null for testing.
     * @throws MalformedURLException
     * @throws FileNotFoundException
     */
    public YCrashReportSender(final Application app, final String appId, final YCrashManagerConfig config,
            final PackageInfo pi) throws FileNotFoundException, MalformedURLException {
        if (app == null) {
            throw new IllegalArgumentException("Must provide non-null Application");
        }
        if (appId == null) {
            throw new IllegalArgumentException("Must provide non-null appId");
        }
        if (config == null) {
            throw new IllegalArgumentException("Must provide non-null config");
        }

        mApp = app;
        // The base URLs are concatenated as-is, so each needs a trailing slash for the path to
        // come out as base/api/v1/crash/appId.
        mCrashReportURL = new URL(config.crashesBaseURL() + "api/v1/crash/" + appId);
        mExceptionReportURL = new URL(config.exceptionsBaseURL() + "api/v1/hx/" + appId);
        mPackageInfo = pi;

        mReportDir = mApp.getFilesDir();
        // A missing files directory aborts construction before the executor is given any work.
        if (mReportDir == null || !mReportDir.isDirectory()) {
            throw new FileNotFoundException("No such directory: " + mReportDir);
        }

        // Set up the exector and start processing any outstanding reports
        startSending();
    }

    /**
     * From ACRA {@link ReportSender} interface: send a {@link CrashReportData} instance as a Crash Manager report.
     */
    @Override
    public void send(final Context context, final CrashReportData report) throws ReportSenderException {
        // All persistence happens in queueReport; the wrapper parses the report's custom data once
        // when it is created.
        queueReport(new YCrashReportWrapper(report));
    }

    /**
     * Queue the crash report file for send.
     */
    public synchronized void queueReport(final YCrashReportWrapper reportWrapper) {
        // Any Exception is logged and swallowed, so a bad report does not propagate back to ACRA's
        // caller.
        try {
            if (shouldQueueReport(reportWrapper)) {
                Log.i("YCrashManager", "Queueing new report");
                // The synchronized lock on this method serializes access to the lazy-load fields
                // that the helper mutates.
                saveReportNotThreadSafe(reportWrapper);
                startSending();
            }
        } catch (Exception e) {
            Log.e("YCrashManager", e);
        }
    }

    /**
     * Builds the multipart form and stores it as one report file: an int content length, a UTF
     * content type, then the payload, which sendReport reads back in that same order. Callers hold
     * the instance lock.
     */
    private void saveReportNotThreadSafe(final YCrashReportWrapper reportWrapper) throws IOException, JSONException {
        // First time initialization: check for tmp files that were orphaned while writing
        // in a previous session. Load mapping ID and tags from application bundle.
        if (!mBuildIdIsLoaded) {
            mBuildId = YCrashManagerUtil.readBuildId();
            mBuildIdIsLoaded = true;
            // This cleanup happens only on the first save, so temp files from this instance's own
            // later writes are never swept here.
            for (String name : YCrashManagerUtil.getFilenames(mReportDir, ".ycrashtmp")) {
                YCrashManagerUtil.deleteFile(new File(mReportDir, name));
            }
        }
        if (!mTagsIsLoaded) { mTags = YCrashManagerUtil.getTags(mApp); mTagsIsLoaded = true; }
        if (!mUsernameIsLoaded) { mUsername = YCrashManagerUtil.getUsername(mApp); mUsernameIsLoaded = true; }

        MultiPartForm form = reportWrapper.buildForm(mBuildId, mTags, mUsername, mPackageInfo);
        // A null form means buildForm already logged the failure, and nothing is written.
        if (form != null) {
            // First write to temporary file to avoid corrupted stream if the
            // system kills the process while writing the crash
            File tmpReport = File.createTempFile("ycm", ".ycrashtmp", mReportDir);
            // The final name is derived from the silent flag; sendReport and the daily counters
            // later classify the file by this name through isHandledException.
            String reportName = YCrashManagerUtil.reportFilename(reportWrapper.isSilent());

            boolean success = false;
            DataOutputStream out = null;
            try {
                out = new DataOutputStream(new FileOutputStream(tmpReport));
                // The header order must match sendReport, which calls readInt and then readUTF
                // before streaming the rest.
                out.writeInt(form.getContentLength());
                out.writeUTF(form.getContentType());
                form.writePayloadToOutputStream(out);
                success = true; // Now we need to rename the tmp file
            } finally {
                // Update temp file with actual crash report file name
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // A failed close may leave buffered bytes unwritten, so the temp file is
                        // discarded rather than renamed.
                        success = false; // The file may be incomplete
                    }
                } else {
                    success = true; // The file was never opened, so we still need to rename it
                }
                if (success) {
                    // If renameTo returns false, the delete below runs, so a failed rename leaves
                    // no temp file behind.
                    success = tmpReport.renameTo(new File(mReportDir, reportName));
                }
                if (!success) {
                    tmpReport.delete();
                }
            }

            if (success && Log.sLogLevel <= 3) {
                Log.d("YCrashManager", "Saved " + reportName);
            }

            // If there are a lot of these reports, clean out the oldest ones
            YCrashManagerUtil.pruneReportFiles(mReportDir, 3, 2);
        }
    }

    private void startSending() {
        startSendingImpl(0);
    }

    /**
     * Each pass sends at most one report. It finds the next eligible file and asks
     * YCrashManagerUtil for a wait time. It then either sends now or reschedules itself after that
     * wait. After a send, it reschedules after mSendInterval only if another eligible file
     * remains. The chain therefore stops when the directory is empty or every remaining report is
     * over its daily cap.
     */
    private void startSendingImpl(final long delayMillis) {
        Runnable r = new Runnable() {
            public void run() {
                String filename = getNextReportName();
                if (filename != null) {
                    long delay = sendDelayMillis();
                    if (delay == 0) {
                        reportWillBeSent();
                        sendReport(filename);
                        if (getNextReportName() != null) {
                            // mSendInterval is read after sendReport has updated it, so it
                            // reflects this result. From the default 10000, for example, it
                            // becomes 60000 after a 429 or 15000 after a 500.
                            delay = mSendInterval;
                        }
                    }
                    if (delay > 0) {
                        if (Log.sLogLevel <= 3) {
                            Log.d("YCrashManager", "Next send attempt in " + (delay / 1000) + " seconds");
                        }
                        // The positive delay forces a new schedule even though the future for the
                        // current pass is not yet done.
                        startSendingImpl(delay);
                    }
                }
            }
        };

        synchronized (this) {
            // A zero-delay request is dropped while a pass is pending or running, which prevents
            // duplicate passes; a delayed request always replaces mFuture.
            if (mFuture == null || mFuture.isDone() || delayMillis > 0) {
                mFuture = mExecutor.schedule(r, delayMillis, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Accepts a report when its version code matches the installed app, or either code is -1, and
     * fewer than 100 reports of its kind (silent or not) were counted today.
     */
    private boolean shouldQueueReport(final YCrashReportWrapper reportWrapper) {
        boolean queue = false;

        int reportVersionCode = reportWrapper.getReportVersionCode();
        int currentVersionCode = getVersionCode();
        // Example: with installed code 42, a report with code 41 is dropped, while a report with
        // -1 (no app_version_code) is kept.
        if (currentVersionCode == -1 || reportVersionCode == -1 || currentVersionCode == reportVersionCode) {
            boolean isSilent = reportWrapper.isSilent();
            int reportsSentToday = YCrashManagerUtil.getReportsSentTodayCount(mApp, isSilent);
            if (reportsSentToday >= 100) {
                Log.i("YCrashManager", "Not queueing report - maximum per day reached");
            } else {
                queue = true;
            }
        } else {
            Log.i("YCrashManager", "Not queueing report - versionCode has changed");
        }

        return queue;
    }

    /**
     * Applies the same 100-per-day cap as queuing, but classifies the report by its file name,
     * since only the name is available here.
     */
    private boolean shouldSendReport(final String report) {
        boolean isSilent = YCrashManagerUtil.isHandledException(report);
        int reportsSentToday = YCrashManagerUtil.getReportsSentTodayCount(mApp, isSilent);
        return reportsSentToday < 100;
    }

    /**
     * Called only after a 2xx or 4xx reply, so deletions caused by throttling or read errors are
     * not counted.
     */
    private void didSendReport(final String report) {
        boolean isSilent = YCrashManagerUtil.isHandledException(report);
        YCrashManagerUtil.incrementReportsSentTodayCount(mApp, isSilent);
    }

    /**
     * Returns the first name in getReportFilenames order whose kind is under the daily cap, or
     * null when none qualify; each pass may call it twice.
     */
    private String getNextReportName() {
        String nextReport = null;
        String[] reports = YCrashManagerUtil.getReportFilenames(mReportDir);
        for (String report : reports) {
            if (shouldSendReport(report)) {
                nextReport = report;
                break;
            }
        }
        return nextReport;
    }

    private int getVersionCode() {
        return mPackageInfo != null ? mPackageInfo.versionCode : -1;
    }

    private long sendDelayMillis() {
        return YCrashManagerUtil.sendDelayMillis(mApp, mSendInterval);
    }

    private void reportWillBeSent() {
        YCrashManagerUtil.reportWillBeSent(mApp);
    }

    private void deleteReport(final String reportName) {
        YCrashManagerUtil.deleteFile(new File(mReportDir, reportName));
    }

    // Returns null or an opened file. Caller should close the file.
    private FileInputStream openReport(final String reportName) {
        FileInputStream reportIn = null;
        try {
            reportIn = new FileInputStream(new File(mReportDir, reportName));
        } catch (FileNotFoundException e) {
            // Ignore (should never happen)
        }
        return reportIn;
    }

    /**
     * Reads the header written by saveReportNotThreadSafe and streams the remaining bytes to the
     * server. It then updates the interval, the throttle counter and the stored file according to
     * the HTTP status.
     */
    private void sendReport(final String reportName) {
        if (Log.sLogLevel <= 3) {
            Log.d("YCrashManager", "Send " + reportName);
        }

        FileInputStream reportIn = null;
        try {
            reportIn = openReport(reportName);
            if (reportIn != null) {
                DataInputStream dataIn = new DataInputStream(reportIn);
                int contentLength = dataIn.readInt();
                String contentType = dataIn.readUTF();

                boolean hx = YCrashManagerUtil.isHandledException(reportName);
                // Handled exceptions go to the hx endpoint and crashes go to the crash endpoint.
                URL url = hx ? mExceptionReportURL : mCrashReportURL;

                Log.d("YCrashManager", "Uploading " + reportName + " to " + url);
                // rc is -1 when connecting or writing failed; -1 / 100 is 0, so that case falls
                // into the back-off branch and the file is kept.
                int rc = postData(url, contentLength, contentType, dataIn);

                if (Log.sLogLevel <= 4) {
                    Log.i("YCrashManager", "Send " + reportName + " result " + rc);
                }

                if (rc == 429) {
                    // We're being throttled: try again shortly.
                    mSendInterval = 60000L;
                    ++mThrottledCount;
                    if (mThrottledCount >= 3) {
                        mThrottledCount = 3;
                    }

                    // A handled-exception report is dropped on its first 429, while a crash report
                    // survives until the counter reaches 3.
                    if (hx || mThrottledCount >= 3) {
                        Log.d("YCrashManager", "Deleting report due to throttling");
                        deleteReport(reportName);
                    }
                } else if (rc / 100 == 2 || rc / 100 == 4) {
                    // 2xx: delete the report since we probably sent it successfully
                    // 4xx: delete the report since it was probably malformed and will fail again
                    mSendInterval = 10000L;
                    mThrottledCount = 0;
                    deleteReport(reportName);
                    didSendReport(reportName);
                } else {
                    // Other error: back off and try again later.
                    mSendInterval = (long) (mSendInterval * 1.5);
                    if (mSendInterval > 3600000L) {
                        mSendInterval = 3600000L;
                    }
                }
            }
        } catch (IOException e) {
            Log.e("YCrashManager", "IOException reading " + reportName, e);
            // An IOException here comes from reading the stored file, so the file is treated as
            // corrupt and removed; connection and write failures instead return -1 from postData.
            deleteReport(reportName);
        } finally {
            if (reportIn != null) {
                try {
                    reportIn.close();
                } catch (IOException e) {
                    // No interest
                }
            }
        }
    }

    /**
     * Streams contentLength bytes from contentIn to url as a fixed-length POST and returns the
     * HTTP status, or -1 if connecting or writing failed.
     */
    private int postData(final URL url, final int contentLength, final String contentType, final InputStream contentIn)
            throws IOException
    {
        int rc = -1;
        HttpURLConnection conn = null;
        try {
            OutputStream connOut;
            int bufSize;
            try {
                conn = (HttpURLConnection)url.openConnection();
                conn.setConnectTimeout(20000);
                conn.setRequestProperty("Content-type", contentType);
                conn.setRequestProperty("User-Agent", "YCrashManager/Android");
                conn.setDoOutput(true);
                // Fixed-length streaming makes the connection expect exactly the length taken from
                // the file header.
                conn.setFixedLengthStreamingMode(contentLength);

                connOut = conn.getOutputStream();

                // The buffer holds at most 4096 bytes; a zero-length payload gives an empty
                // buffer, so read returns 0 and the loop ends at once.
                bufSize = (contentLength > 4096) ? 4096 : contentLength;
            } catch (IOException e) {
                Log.e("YCrashManager", "IOException connecting to server");
                return rc;
            }

            // Errors reading the report propagate to the caller
            byte[] buf = new byte[bufSize];
            int len;
            while ((len = contentIn.read(buf)) > 0) {
                try {
                    connOut.write(buf, 0, len);
                } catch (IOException e) {
                    Log.e("YCrashManager", "IOException writing content");
                    return rc;
                }
            }

            try {
                rc = conn.getResponseCode();

                // Success or not, we only get one chance to read the InputStream, so log it now
                InputStream connIn;
                try {
                    connIn = conn.getInputStream();
                } catch (IOException e) {
                    // getInputStream throws for error replies, so the reply body is then taken
                    // from getErrorStream.
                    connIn = conn.getErrorStream();
                }

                if (Log.sLogLevel <= 3) {
                    Log.d("YCrashManager", "Reply " + YCrashManagerUtil.readStream(connIn, 500));
                } else if (Log.sLogLevel <= 4 && rc / 100 == 2) {
                    Log.i("YCrashManager", "Reply " + YCrashManagerUtil.readStream(connIn, 500));
                }
            } catch (IOException e) {
                Log.e("YCrashManager", "IOException reading response");
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return rc;
    }

}
