/*
 * Provides a static logger that filters each message against a shared minimum priority, then
 * passes the message to an in-memory ring buffer, optionally to a log file, and finally to
 * android.util.Log. Initialize must run first. It reads the level, buffer size and file settings
 * from app resources, and registers a listener so that the "pref_DebugLogs" preference can switch
 * the level. It also installs a default uncaught-exception handler and records the package name
 * and directory used for the log file. Before Initialize, messages still reach logcat, but nothing
 * is buffered and no file is written.
 */
package com.yahoo.mobile.client.share.logging;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.yahoo.mobile.client.android.libs.yapps.R;
import com.yahoo.mobile.client.share.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class Log {

    /**
     * Set from the FILE_LOGGING_ENABLED resource; output writes a file only when this is true and
     * a directory is known.
     */
    private static boolean sFileLoggingEnabled = false;

    /**
     * Byte limit for the log file, and the ring buffer size when no Resources are available.
     */
    private static int sLogFileSize = 250000;

    /**
     * Base name of the log and lock files; Initialize replaces it with the package name.
     */
    private static String sAppId = "com.yahoo.yapps.log";

    /**
     * Passed as FileHandler's append flag, so an existing log file is extended rather than
     * truncated.
     */
    private static boolean mAppend = true;

    private static File    sLogFileDirectory = null;

    /**
     * Receives every message that passes the level check; while null, inMemoryLogging skips the
     * record.
     */
    private static LoggingFIFOBuffer sLogBuffer = null;

    /**
     * When true, the thread id and name prefix the logcat text and the buildString output;
     * defaults to false.
     */
    private static boolean sShowThreadInfo = false;

    /**
     * Minimum android.util.Log priority that is output; lower is more verbose (VERBOSE 2 up to
     * ERROR 6), so at the default WARN the v, d and i calls are dropped.
     */
    public static int sLogLevel = android.util.Log.WARN;

    /**
     * Created lazily on the first file write while FILE_LOGGING is held.
     */
    private static volatile FileHandler    sLogFile          = null;

    /**
     * Lock that serializes creation of sLogFile and every publish/flush on it.
     */
    private static Object                  FILE_LOGGING      = new Object();

    /**
     * Built once in Initialize because it needs the captured Resources; until then, preference
     * changes do not alter the level.
     */
    private static Runnable                sLevelRunnable    = null;

    /**
     * Carries the preference string from refreshStaticLogLevel to sLevelRunnable, which takes no
     * arguments.
     */
    private static volatile String         sDebugLogsValue   = "";

    /**
     * Reacts only to "pref_DebugLogs"; re-derives sLogLevel and reports it when it is DEBUG or
     * lower.
     */
    private static final SharedPreferences.OnSharedPreferenceChangeListener PREFS_LISTENER =
        new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences pPkgPrefs, String key) {
                if (!Util.isEmpty(key) && "pref_DebugLogs".equals(key) && pPkgPrefs != null) {
                    initLogLevelFromSharedPrefs(pPkgPrefs);
                    if (sLogLevel <= android.util.Log.DEBUG) {
                        Log.d("Log", "NEW LOG LEVEL = " + sLogLevel);
                    }
                }
            }
        };

    /**
     * "true" makes the runnable force DEBUG; "false" makes it restore the DEBUG_LEVEL resource.
     */
    private static void initLogLevelFromSharedPrefs(SharedPreferences pPkgPrefs) {
        // Reads the value from shared prefs, the default value is "false"
        String debugLogsEnabledStringValue = pPkgPrefs.getString("pref_DebugLogs", Boolean
                .toString(false));
        refreshStaticLogLevel(debugLogsEnabledStringValue);
    }

    /**
     * Does nothing until Initialize has created sLevelRunnable.
     */
    private static void refreshStaticLogLevel(String debugLogsEnabledStringValue) {
        if (sLevelRunnable != null) {
            sDebugLogsValue = debugLogsEnabledStringValue;
            sLevelRunnable.run();
        }
    }

    /**
     * On the first call, the preference read below happens before sLevelRunnable exists, so the
     * starting level comes from the DEBUG_LEVEL resource read further down. Each call wraps
     * whatever default handler is installed at that moment.
     */
    public static void Initialize(final Application pPackageContext) {

        Context appContext = pPackageContext.getApplicationContext();

        // Use Util to get the shared pref key name
        SharedPreferences pkgPrefs = appContext.getSharedPreferences(Util
                .getSharedPrefsId(appContext), Context.MODE_PRIVATE);

        if (pkgPrefs != null) {

            pkgPrefs.registerOnSharedPreferenceChangeListener(PREFS_LISTENER);

            // Reads the value from shared prefs, the default value is "false"
            // The debug levels have these values: v=2, d=3, i=4, w=5, e=6
            // These values can be thought of as log "levels", not absolute values
            // The lower the value, the more verbose the logs
            initLogLevelFromSharedPrefs(pkgPrefs);

            // The new handler logs the throwable at ERROR under a "name-id" tag, then hands it to
            // the previous default handler.
            final Thread.UncaughtExceptionHandler oldHandler =
                Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(
                    new Thread.UncaughtExceptionHandler() {
                        @Override
                        public void uncaughtException(
                                Thread paramThread, Throwable paramThrowable) {
                            wtf(paramThread.getName() + "-" + paramThread.getId(),
                                    "UNCAUGHT EXCEPTION", paramThrowable);
                            oldHandler.uncaughtException(paramThread, paramThrowable);
                        }
                    });
        }

        // Prints out the LOG LEVEL on launch
        if (sLogLevel <= android.util.Log.DEBUG) {
            // Runs before the resources are read, so it reports the level that was in effect
            // before this call.
            d("Log", "LOG LEVEL = " + sLogLevel);
        }

        final Resources resources = appContext.getResources();

        if (resources != null) {

            // The buffer uses the same LOG_FILE_MAX_SIZE as the file; LoggingFIFOBuffer clamps it
            // to at most 1 MiB and uses 256 KiB when it is not positive.
            sLogBuffer = new LoggingFIFOBuffer(resources.getInteger(R.integer.LOG_FILE_MAX_SIZE));

            // Replaces any level set by the preference read above.
            sLogLevel = resources.getInteger(R.integer.DEBUG_LEVEL);
            sFileLoggingEnabled = resources.getBoolean(R.bool.FILE_LOGGING_ENABLED);
            sLogFileSize = resources.getInteger(R.integer.LOG_FILE_MAX_SIZE);

        } else {
            // Without Resources, the default of 250000 bytes sizes the buffer.
            sLogBuffer = new LoggingFIFOBuffer(sLogFileSize);
        }

        // Later Initialize calls keep the first runnable and the Resources it captured.
        if (sLevelRunnable == null) {
            sLevelRunnable = new Runnable() {

                String mArg = "";

                public void run() {

                    // "true" (any case, per Boolean.valueOf) gives DEBUG, any other non-empty
                    // string gives DEBUG_LEVEL, and an empty string leaves sLogLevel unchanged.
                    mArg = sDebugLogsValue;
                    if (!Util.isEmpty(mArg)) {
                        sLogLevel = Boolean.valueOf(mArg) ?
                                android.util.Log.DEBUG :
                                        resources.getInteger(R.integer.DEBUG_LEVEL);
                    }
                }
            };
        }

        // The package name becomes the file base, e.g. "<package>.log".
        sAppId = appContext.getPackageName();
        // The log file goes to the app's external files directory; without one, no file is written.
        sLogFileDirectory = appContext.getExternalFilesDir(null);
    }

    public static void v(String tag, String msg) {
        if (sLogLevel <= android.util.Log.VERBOSE) {
            output(android.util.Log.VERBOSE, tag, msg);
        }
    }

    /**
     * Returns null before Initialize.
     */
    public static LoggingFIFOBuffer getLogBuffer() {
        return sLogBuffer;
    }

    public static void d(String tag, String msg) {
        if (sLogLevel <= android.util.Log.DEBUG) {
            output(android.util.Log.DEBUG, tag, msg);
        }
    }

    /**
     * The stack trace text is built only after the level check, so a filtered call costs no trace
     * formatting.
     */
    public static void d(String tag, String msg, Throwable tr) {
        if (sLogLevel <= android.util.Log.DEBUG) {
            d(tag, msg + "\n" + android.util.Log.getStackTraceString(tr));
        }
    }

    public static void i(String tag, String msg) {
        if (sLogLevel <= android.util.Log.INFO) {
            output(android.util.Log.INFO, tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (sLogLevel <= android.util.Log.WARN) {
            output(android.util.Log.WARN, tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (sLogLevel <= android.util.Log.WARN) {
            w(tag, msg + "\n" + android.util.Log.getStackTraceString(tr));
        }
    }

    public static void e(String tag, String msg) {
        if (sLogLevel <= android.util.Log.ERROR) {
            output(android.util.Log.ERROR, tag, msg);
        }
    }

    public static void e(String tag, Throwable tr) {
        if (sLogLevel <= android.util.Log.ERROR) {
            e(tag, android.util.Log.getStackTraceString(tr));
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (sLogLevel <= android.util.Log.ERROR) {
            e(tag, msg + "\n" + android.util.Log.getStackTraceString(tr));
        }
    }

    /**
     * Skips the level check entirely and always outputs at ERROR priority.
     */
    public static void wtf(String tag, String msg) {
        output(android.util.Log.ERROR, tag, msg);
    }

    public static void wtf(String tag, String msg, Throwable tr) {
        wtf(tag, msg + "\n" + android.util.Log.getStackTraceString(tr));
    }

    /**
     * Logs the concatenated messages at W ("Warning") level.
     */
    @Deprecated
    public static void w(String pTag, Object... pMessage) {
        // Checks the level before concatenating, so filtered calls build no string.
        if (sLogLevel <= android.util.Log.WARN) {
            w(pTag, buildString(pMessage));
        }
    }

    /**
     * Appends each element's toString with no separator and "null" for null elements, e.g. ("id=",
     * 7, null) gives "id=7null"; a null array yields only the optional thread prefix.
     */
    private static String buildString(final Object[] pMessages) {
        StringBuilder lMessageBuilder = new StringBuilder();
        if (sShowThreadInfo) {
            lMessageBuilder.append(Thread.currentThread().getId()).append(',').append(
                    Thread.currentThread().getName()).append(' ');
        }
        if (pMessages != null) {
            for (int i = 0; i < pMessages.length; i++) {
                lMessageBuilder.append(pMessages[i] != null ? pMessages[i].toString() : "null");
            }
        }

        return lMessageBuilder.toString();
    }

    /**
     * Writes to the buffer, then the file, then logcat, and returns android.util.Log's result. The
     * buffer and file receive the raw msg without the thread prefix.
     */
    private static int output(int logLevel, String tag, String msg) {

        // in memory logging, use logLevel as associated code
        inMemoryLogging(logLevel, tag, msg);

        // The extra 20 characters leave room for the optional thread prefix.
        int msgLength = 20 + msg.length();
        StringBuilder logMsgBuilder = new StringBuilder(msgLength);
        if (sShowThreadInfo) {
            logMsgBuilder.append(Thread.currentThread().getId()).append(',').append(
                    Thread.currentThread().getName()).append(' ');
        }
        logMsgBuilder.append(msg);

        //
        // Logging to file
        //
        if (sFileLoggingEnabled && sLogFileDirectory != null) {

            synchronized (FILE_LOGGING) {

                // After a failed creation sLogFile stays null, so creation is retried on the next
                // message.
                if (sLogFile == null) {
                    try {
                        String name = sLogFileDirectory.getAbsolutePath() + File.separatorChar
                                + sAppId + ".log";
                        // Uses one file with a limit of sLogFileSize bytes (count 1).
                        sLogFile = new FileHandler(name, sLogFileSize, 1, mAppend);
                        sLogFile.setLevel(Level.ALL);
                        sLogFile.setFormatter(new LogTimestampFormatter());
                    } catch (IOException e) {
                        android.util.Log.e("Log", "Failed to create log output file", e);
                        // The ".lck" path matches the lock file FileHandler keeps beside its
                        // output; it is removed before the next retry.
                        String absolutePath = sLogFileDirectory.getAbsolutePath();
                        StringBuilder sBuilder = new StringBuilder(absolutePath);
                        String lockFilePath = sBuilder.append(File.separatorChar).append(sAppId).
                                append(".log").append(".lck").toString();
                        File lockFile = new File(lockFilePath);
                        if (lockFile != null) {
                            lockFile.delete();
                        }
                        sLogFile = null;
                    }
                }
                if (sLogFile != null) {

                    // Each file record reads "<level char>/<tag>: <msg>", e.g. "W/Net: timeout".
                    // Flushing after every record keeps the file current if the process dies.
                    sLogFile.publish(new LogRecord(Level.ALL, getLogLevelChar(logLevel) + "/" + tag
                            + ": " + msg));
                    sLogFile.flush();
                }
            }
        }
        String logMsg = logMsgBuilder.toString();
        // Known priorities use their matching logcat call; any other value goes to println
        // unchanged.
        switch (logLevel) {

            case android.util.Log.VERBOSE:
                return android.util.Log.v(tag, logMsg);

            case android.util.Log.DEBUG:
                return android.util.Log.d(tag, logMsg);

            case android.util.Log.INFO:
                return android.util.Log.i(tag, logMsg);

            case android.util.Log.WARN:
                return android.util.Log.w(tag, logMsg);

            case android.util.Log.ERROR:
                return android.util.Log.e(tag, logMsg);

            default:
                return android.util.Log.println(logLevel, tag, logMsg);
        }
    }

    /**
     * Adds a log record, including timestamp, to the in-memory log buffer.
     */
    private static void inMemoryLogging(int logLevel, final String tag, final String msg) {

        if (sLogBuffer != null) {
            sLogBuffer.addLogRecord(System.currentTimeMillis(), getLogLevelChar(logLevel), tag, msg);
        }
    }

    /**
     * Maps a priority to its letter, e.g. 5 (WARN) gives 'W'; unknown values give 'N'.
     */
    private static char getLogLevelChar(int logLevel) {
        return (char) (logLevel == android.util.Log.VERBOSE ? 'V' : logLevel
                == android.util.Log.DEBUG ? 'D' : logLevel == android.util.Log.INFO ? 'I' :
                        logLevel == android.util.Log.WARN ? 'W' : logLevel == android.util.Log.ERROR ?
                                'E' : 'N');
    }

    /**
     * Custom formatter that returns timestamp marker
     */
    protected static class LogTimestampFormatter extends Formatter {

        /**
         * Used only from publish inside the FILE_LOGGING lock, so format calls do not overlap.
         */
        private SimpleDateFormat dateFormatter;

        public LogTimestampFormatter() {
            dateFormatter = new SimpleDateFormat("d MMM yyyy HH:mm:ss Z");
        }

        @Override
        public String format(LogRecord pLogRecord) {

            // Produces "[threadId]<date>:<message>" plus a newline, using the id stored in the
            // LogRecord.
            return new StringBuilder(50).append('[').append(pLogRecord.getThreadID()).append(']')
            .append(dateFormatter.format(new Date(pLogRecord.getMillis()))).append(':').append(
                    pLogRecord.getMessage()).append('\n').toString();
        }
    }
}
