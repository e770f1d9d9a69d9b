/*
 * Checks the logging facade and its ring buffer. Log.Initialize sets the static level, and records
 * at or above that level go to the shared buffer, which readLogs returns. A stored debug-logs
 * preference moves the level between DEBUG and INFO, and a stopped StopWatch writes its metric as
 * an error record. The last two tests build LoggingFIFOBuffer directly to check what survives when
 * records outgrow its capacity.
 */
package com.yahoo.mobile.client.share.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.yahoo.mobile.client.share.metrics.MetricsUnit;
import com.yahoo.mobile.client.share.metrics.StopWatch;
import com.yahoo.mobile.client.share.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @Test
    public void levelComesFromTheResourceAndRecordsReachTheBuffer() {
        Log.Initialize(RuntimeEnvironment.getApplication());
        assertEquals(android.util.Log.INFO, Log.sLogLevel);

        // DEBUG is below the INFO level that Initialize sets, so this record must be absent while
        // the two after it are kept.
        Log.d("LogTest", "too verbose");
        Log.i("LogTest", "kept");
        Log.w("LogTest", "warned");

        String logs = Log.getLogBuffer().readLogs();
        assertFalse(logs.contains("too verbose"));
        assertTrue(logs, logs.contains("I/LogTest: kept"));
        assertTrue(logs, logs.contains("W/LogTest: warned"));
    }

    @Test
    public void theDebugLogsSettingChangesTheLevel() {
        Application app = RuntimeEnvironment.getApplication();
        Log.Initialize(app);
        SharedPreferences prefs = app.getSharedPreferences(Util.getSharedPrefsId(app), Context.MODE_PRIVATE);

        // commit() stores the value before returning, and the assertion right after expects the
        // level to have followed the preference already.
        prefs.edit().putString("pref_DebugLogs", "true").commit();
        assertEquals(android.util.Log.DEBUG, Log.sLogLevel);
        prefs.edit().putString("pref_DebugLogs", "false").commit();
        assertEquals(android.util.Log.INFO, Log.sLogLevel);
    }

    @Test
    public void stopWatchLogsItsMetric() {
        Log.Initialize(RuntimeEnvironment.getApplication());
        StopWatch stopWatch = new StopWatch("PstoCtx", "initTelemetry", MetricsUnit.ms);
        stopWatch.start();
        stopWatch.stop();

        // (?s) lets .* cross the newlines between records; the tag and metric name come from the
        // first two StopWatch arguments and the unit from the third.
        assertTrue(Log.getLogBuffer().readLogs().matches("(?s).*E/PstoCtx: Metric \\[initTelemetry\\] Value \\[\\d+\\] \\(ms\\).*"));
    }

    @Test
    public void ringBufferKeepsTheNewestRecordsIntactAfterWrapping() {
        LoggingFIFOBuffer buffer = new LoggingFIFOBuffer(200);
        for (int i = 0; i < 20; i++) {
            buffer.addLogRecord(1000L * i, 'I', "tag", "message " + i);
        }

        // Reading starts at the first record the wrap left whole; all are whole and in order.
        SimpleDateFormat date = new SimpleDateFormat("d MMM yyyy HH:mm:ss Z");
        String thread = " [ " + Thread.currentThread().getId() + "/" + Thread.currentThread().getName()
                + " -- " + android.os.Process.myPid() + " ] I/tag: message ";
        String[] lines = buffer.readLogs().split("\n");
        for (int i = 0; i < lines.length; i++) {
            // The wrap drops the oldest records, so the surviving lines are the last ones written:
            // if two lines remain, they are records 18 and 19.
            int record = 20 - lines.length + i;
            assertEquals(date.format(new Date(1000L * record)) + thread + record, lines[i]);
        }
    }

    @Test
    public void aRecordLongerThanTheBufferLeavesItReadable() throws Exception {
        final LoggingFIFOBuffer buffer = new LoggingFIFOBuffer(100);
        StringBuilder message = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            message.append("long ");
        }
        // The message is 150 characters, against a capacity of 100 passed to the constructor.
        buffer.addLogRecord(1000L, 'I', "tag", message.toString());

        final String[] logs = new String[1];
        // readLogs runs on a daemon thread that is joined for at most ten seconds, so a read that
        // never returns fails the assertion with null instead of hanging the test run.
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                logs[0] = buffer.readLogs();
            }
        });
        reader.setDaemon(true);
        reader.start();
        reader.join(10000);
        assertEquals("", logs[0]);
    }
}
