/*
 * A static logger that drops messages below sLevel, prefixes each with the calling thread's id and
 * writes it to logcat under one fixed tag. Once enableLogStore has supplied a context, each logged
 * line is also appended, with a timestamp, to snp_log.txt. The file stream opens lazily on the
 * first write, stays open between calls, and is closed on a write error, when the level is set to
 * NONE, or by disableLogStore.
 */
package com.yahoo.platform.mobile.push;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

// Used to log messages.
public class Log {
    // Current logging level; messages below it are dropped.
    public static int       sLevel = Log.NONE;

    /**
     * A lower value means more verbose. A message is emitted when sLevel <= its level, so with
     * sLevel = DEBUG (3), d, i, w and e pass but v (2) does not; NONE (0xffff) is above every
     * level.
     */
    public final static int VERBOSE = 0x0002;
    public final static int DEBUG   = 0x0003;
    public final static int INFO    = 0x0004;
    public final static int WARNING = 0x0005;
    public final static int ERROR   = 0x0006;
    public final static int NONE    = 0xffff; // Disable any logging.

    private static Context sContext;
    
    private static FileOutputStream  sOutputStream;

    static {
        // At class load sContext is still null, so this call deletes no file.
        clearLogFile();
    }
    private static String
        TAG = "YSNP_TAG";
    
    /**
     * Only NONE closes the stream; any other level leaves it open, and a later write reopens it if
     * it was closed.
     */
    public static void setLevel(int level) {
        sLevel = level;
        if (sLevel == NONE)
            closeLogIO();
    }

    public static void e(String tag, String log) {
        if (sLevel <= ERROR) {
            // The thread prefix is added before both outputs, so logcat and the file carry the
            // same text.
            log = "[thread:" + Thread.currentThread().getId() + "]" + log;
            android.util.Log.e(TAG, "[" + tag + "] : " + log);
            // The file line adds a one-letter level marker; saveToFile does nothing if no context
            // is set.
            saveToFile("[E][" + tag + "] : " + log);
        }
    }

    public static void w(String tag, String log) {
        if (sLevel <= WARNING) {
            log = "[thread:" + Thread.currentThread().getId() + "]" + log;
            android.util.Log.w(TAG, "[" + tag + "]: " + log);
            saveToFile("[W][" + tag + "] : " + log);
        }
    }

    public static void i(String tag, String log) {
        if (sLevel <= INFO) {
            log = "[thread:" + Thread.currentThread().getId() + "]" + log;
            android.util.Log.i(TAG, "[" + tag + "]: " + log);
            saveToFile("[I][" + tag + "] : " + log);
        }
    }

    public static void d(String tag, String log) {
        if (sLevel <= DEBUG) {
            log = "[thread:" + Thread.currentThread().getId() + "]" + log;
            android.util.Log.d(TAG, "[" + tag + "]: " + log);
            saveToFile("[D][" + tag + "] : " + log);
        }
    }

    public static void v(String tag, String log) {
        if (sLevel <= VERBOSE) {
            log = "[thread:" + Thread.currentThread().getId() + "]" + log;
            android.util.Log.v(TAG, "[" + tag + "]: " + log);
            saveToFile("[V][" + tag + "] : " + log);
        }
    }
    
    public static void enableLogStore(Context context) {
        // Keeping the application context means the static reference is the application-wide one,
        // not the caller's component.
        sContext = context.getApplicationContext();
    }
    
    /**
     * The context is set only long enough for clearLogFile to reach storage, then nulled so that
     * later log calls skip the file.
     */
    public static void disableLogStore(Context context) {
        sContext = context.getApplicationContext();
        clearLogFile();
        closeLogIO();
        sContext = null;
     }
    
    @SuppressLint("SimpleDateFormat")
    private static void saveToFile(String log) {
        if (sContext != null) {
            try {
                // The stream is opened once and reused; it is null again only after closeLogIO.
                if (sOutputStream == null) {
                    String storageState = Environment.getExternalStorageState();
                    // With external storage mounted, the log goes to the first external files
                    // directory; otherwise it goes to the app's private files, in append mode.
                    if (Environment.MEDIA_MOUNTED.equals(storageState)) {
                        File file = new File(getFilesDir(), "snp_log.txt");
                        // The true flag appends, so content written before a close or error is
                        // kept.
                        sOutputStream = new FileOutputStream(file, true);
                        android.util.Log.d(TAG, "saveToFile() : log file in SD card : " + file.getAbsolutePath());
                    } else {
                        // The log file can be found at /data/data/PROJECT_PACKAGE/files/snp_log.txt
                        sOutputStream = sContext.openFileOutput("snp_log.txt", Context.MODE_PRIVATE | Context.MODE_APPEND);
                        android.util.Log.d(TAG, "saveToFile() : log file in applicationd rection : snp_log.txt");
                    }
                }
                if (sOutputStream != null) {
                    // Each file line is a local timestamp, a space, the message, then CRLF,
                    // flushed at once so a crash loses at most the line being written.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS");
                    String strDate = sdf.format(new Date());
                    sOutputStream.write((strDate + " ").getBytes("UTF-8"));
                    sOutputStream.write((log + "\r\n").getBytes("UTF-8"));
                    sOutputStream.flush();
                }
            } catch (Exception e) {
                e.printStackTrace();
                android.util.Log.e(TAG, "saveToFile() ... exception : " + e);
                // Any failure closes the stream, so the next log call tries to open the file
                // again.
                closeLogIO();
            }
        }
    }
    
    private static void closeLogIO() {
        try {
            if (sOutputStream != null) {
                sOutputStream.flush();
                sOutputStream.close();
                sOutputStream = null;
            }
        } catch(Exception e) {
        } finally {
            // The finally block nulls the field even when flush or close throws, so a broken
            // stream is never reused.
            sOutputStream = null;
        }
    }
    
    private static void clearLogFile() {
        String storageState = Environment.getExternalStorageState();
        // The external path is checked only when a context exists; without one, the else branch
        // skips the delete and at most logs.
        if (Environment.MEDIA_MOUNTED.equals(storageState) && sContext != null) {
            File file = new File(sContext.getExternalFilesDir(null), "snp_log.txt");
            boolean deleted = file.delete();
            if (sLevel <= DEBUG)
                android.util.Log.d(TAG, "remove log : log file in SD card : " + file.getAbsolutePath() + ", deleted " + deleted);
        } else {
            if (sContext != null) sContext.deleteFile("snp_log.txt");
            if (sLevel <= DEBUG)
                android.util.Log.d(TAG, "remove log : log file in applicationd rection : snp_log.txt");
        }
     }
    
    private static File getFilesDir() {
        // Index 0 of getExternalFilesDirs is the primary external storage directory.
        return ContextCompat.getExternalFilesDirs(sContext, null)[0];
    }
}
