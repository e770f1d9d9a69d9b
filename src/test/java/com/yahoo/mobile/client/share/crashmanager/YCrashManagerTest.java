package com.yahoo.mobile.client.share.crashmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Crash reports go from the uncaught exception handler, through ACRA and the report sender, to
 * the crash upload endpoint (the stand-in server); the daily cap stops further reports.
 */
@RunWith(RobolectricTestRunner.class)
public class YCrashManagerTest {

    private static final String APP_ID = "YOUR_FLURRY_API_KEY";
    private static final String CRASHES_HOST = "crashes.mobile.yahoo.com";
    private static final String EXCEPTIONS_HOST = "exceptions.mobile.yahoo.com";

    /**
     * Stands for the handler ACRA finds at init and hands each crash on to once reported. Without
     * one, ACRA ends a crash by killing the process, which would end the test JVM.
     */
    private static final List<Throwable> sEndedCrashes = new CopyOnWriteArrayList<Throwable>();
    private static final Thread.UncaughtExceptionHandler PREVIOUS_HANDLER = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            sEndedCrashes.add(e);
        }
    };

    private StandInServer mServer;

    @Before
    public void setUp() throws IOException {
        mServer = StandInServer.start();
        // awaitRequest reads only the first request received for a host, so requests left by an
        // earlier test must be cleared first.
        mServer.clear();
    }

    @Test
    public void uncaughtExceptionIsUploadedToCrashesEndpoint() throws Exception {
        // The crash manager and ACRA are set up once per sandbox; their handler is kept if a
        // previous test here installed it.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorReporter)) {
            // This must happen before init so that ACRA finds this handler and chains crashes to
            // it. Once ACRA's handler is in place, it is kept.
            Thread.setDefaultUncaughtExceptionHandler(PREVIOUS_HANDLER);
        }
        YCrashManager.getInstance().init(RuntimeEnvironment.getApplication(), APP_ID, true);
        // Robolectric adds an instance field to android.os.Build.VERSION, on which ACRA 4.6.2's
        // BUILD collector throws and drops the fields after it; a device has no such field.
        List<ReportField> fields = new ArrayList<ReportField>(Arrays.asList(ACRA.getConfig().customReportContent()));
        // Arrays.asList gives a fixed-size list, so the fields are copied into an ArrayList before
        // one is removed.
        fields.remove(ReportField.BUILD);
        // Removing from the copy alone changes nothing; the shortened array has to be set back on
        // the config.
        ACRA.getConfig().setCustomReportContent(fields.toArray(new ReportField[fields.size()]));

        // nanoTime makes the message unique, so the uploaded trace can only match this crash and
        // not a report from another run.
        final RuntimeException crash = new RuntimeException("boom " + System.nanoTime());
        // The handler is called directly on the test thread, so that thread keeps running after
        // the crash is reported.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        StandInServer.Request report = awaitRequest(CRASHES_HOST);
        assertEquals("POST", report.method);
        assertEquals("/api/v1/crash/" + APP_ID, report.path);
        // The "raw" part of the multipart body holds the gzip-compressed stack trace.
        String stackTrace = gunzipPart(report.body, "raw");
        assertTrue(stackTrace, stackTrace.startsWith("java.lang.RuntimeException: " + crash.getMessage()));
        // The test method's own frame in the trace shows the upload carries this exception's real
        // stack.
        assertTrue(stackTrace.contains("uncaughtExceptionIsUploadedToCrashesEndpoint"));
        // The app context put into ACRA's custom data reaches the report metadata.
        String body = new String(report.body, "UTF-8");
        Application app = RuntimeEnvironment.getApplication();
        // The expected version code is read from the package manager, so this follows whatever the
        // manifest declares.
        int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        assertTrue(body, body.contains("\"app_start_date\":\""));
        assertTrue(body, body.contains("\"report_version_code\":\"" + versionCode + "\""));
        // Once reported, ACRA ends the crash through the previous handler instead of killing the process.
        awaitCondition(new Condition() {
            @Override
            public boolean holds() {
                return sEndedCrashes.contains(crash);
            }
        });
    }

    @Test
    public void reportIsNotQueuedOnceDailyCapIsReached() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Brings today's count of unhandled reports to 100, which this test treats as the cap. The
        // silent count is left at zero.
        for (int i = 0; i < 100; i++) {
            YCrashManagerUtil.incrementReportsSentTodayCount(app, false);
        }
        YCrashReportSender sender = new YCrashReportSender(app, APP_ID, new YCrashManagerConfig(), null);

        sender.queueReport(new YCrashReportWrapper(reportData(false)));
        // Handled exceptions have a cap of their own, so this one is still sent.
        sender.queueReport(new YCrashReportWrapper(reportData(true)));

        // Only the silent report is sent, and it goes to the exceptions host under /hx/, not
        // /crash/.
        assertEquals("/api/v1/hx/" + APP_ID, awaitRequest(EXCEPTIONS_HOST).path);
        // The sent report is deleted after the reply; a capped one would have stayed on disk.
        awaitCondition(new Condition() {
            @Override
            public boolean holds() {
                return YCrashManagerUtil.getReportFilenames(app.getFilesDir()).length == 0;
            }
        });
        // The capped unhandled report never reached the crash host.
        assertEquals(0, mServer.received(CRASHES_HOST).size());
        // A report stopped by the cap does not raise today's count.
        assertEquals(100, YCrashManagerUtil.getReportsSentTodayCount(app, false));
    }

    private static CrashReportData reportData(final boolean silent) {
        CrashReportData data = new CrashReportData();
        data.put(ReportField.STACK_TRACE, "java.lang.IllegalStateException: capped");
        if (silent) {
            data.put(ReportField.IS_SILENT, "true");
        }
        return data;
    }

    private interface Condition {
        boolean holds();
    }

    /**
     * Waits up to ten seconds, idling the main looper, until the condition holds.
     */
    private static void awaitCondition(final Condition condition) throws InterruptedException {
        // The condition is checked once more after the loop, so a success at the deadline still
        // passes.
        long deadline = System.currentTimeMillis() + 10000L;
        while (!condition.holds() && System.currentTimeMillis() < deadline) {
            // Idling runs the tasks posted to the main looper, which Robolectric otherwise leaves
            // waiting. Results delivered on the main thread need this to arrive.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50L);
        }
        assertTrue("Timed out", condition.holds());
    }

    private StandInServer.Request awaitRequest(final String host) throws InterruptedException {
        awaitCondition(new Condition() {
            @Override
            public boolean holds() {
                return !mServer.received(host).isEmpty();
            }
        });
        return mServer.received(host).get(0);
    }

    /**
     * @return The gunzipped body of the multipart part with the given name.
     */
    private static String gunzipPart(final byte[] body, final String name) throws IOException {
        // ISO-8859-1 maps each byte to exactly one char, so indexes into text equal byte offsets
        // into body.
        String text = new String(body, "ISO-8859-1");
        int header = text.indexOf("name=\"" + name + "\"");
        // The part's data starts after the blank line that ends its headers; +4 skips "\r\n\r\n".
        // The value is used only after the check below.
        int start = text.indexOf("\r\n\r\n", header) + 4;
        assertTrue("No part " + name, header >= 0);
        // GZIPInputStream stops at the end of the gzip member and ignores the closing boundary.
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(body, start, body.length - start));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // read returns -1 at the end of the stream. Because the loop tests > 0, a zero-length read
        // would also end it.
        for (int len; (len = in.read(buf)) > 0; ) {
            out.write(buf, 0, len);
        }
        return out.toString("UTF-8");
    }
}
