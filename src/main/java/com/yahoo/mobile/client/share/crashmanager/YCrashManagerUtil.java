package com.yahoo.mobile.client.share.crashmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.yahoo.mobile.client.share.logging.Log;
import com.yahoo.mobile.client.share.util.Util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers for the crash manager: report files, send counters and throttling kept in
 * shared preferences, and encoding of report payloads.
 */
final class YCrashManagerUtil {

    private static final String PREFS_NAME = "YCrashManagerPrefs";
    private static final String PREF_USERNAME = "Username";
    private static final String PREF_CRASHES_SENT_COUNT = "CrashesSentCount";
    private static final String PREF_CRASHES_SENT_EPOCH = "CrashesSentEpoch";
    private static final String PREF_HX_SENT_COUNT = "HandledExceptionSentCount";
    private static final String PREF_HX_SENT_EPOCH = "HandledExceptionSentEpoch";
    private static final String PREF_LAST_CRASH_SENT_TIME = "LastCrashSentTime";

    private static final String REPORT_SUFFIX = ".ycrashreport";
    /**
     * A name ending "-hx.ycrashreport" also ends with REPORT_SUFFIX, so the listings return both
     * kinds and isHandledException tells them apart.
     */
    private static final String HX_REPORT_SUFFIX = "-hx" + REPORT_SUFFIX;
    /** Manifest meta-data keys with this prefix become report tags, without the prefix. */
    private static final String TAG_META_DATA_PREFIX = "com.yahoo.crashmanager.tag.";
    private static final String BUILD_ID_RESOURCE = "build_uuid.txt";
    /** Same layout as ACRA's USER_CRASH_DATE, so Java and native reports carry alike dates. */
    private static final String REPORT_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ";
    private static final long MILLIS_PER_DAY = 86400000L;
    /** Key of the meta_hmac part; the server checks the report metadata with it. */
    private static final byte[] HMAC_KEY = "YCrashManager/Android meta v1".getBytes();
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private YCrashManagerUtil() {
    }

    /**
     * @return The ProGuard mapping id from the classpath resource build_uuid.txt, or null when the
     *         build did not add one.
     */
    static String readBuildId() {
        InputStream in = YCrashManagerUtil.class.getClassLoader() != null
                ? YCrashManagerUtil.class.getClassLoader().getResourceAsStream(BUILD_ID_RESOURCE) : null;
        if (in == null) {
            return null;
        }
        try {
            // Only the first line is read. A missing, empty or blank line gives null; otherwise
            // the line is trimmed.
            String line = new BufferedReader(new InputStreamReader(in, "UTF-8")).readLine();
            return Util.isEmpty(line) || Util.isEmpty(line.trim()) ? null : line.trim();
        } catch (IOException e) {
            Log.e("YCrashManager", "Can't read " + BUILD_ID_RESOURCE, e);
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // No interest
            }
        }
    }

    /**
     * @return The names (not paths) of the files in dir ending with suffix; empty if none.
     */
    static String[] getFilenames(final File dir, final String suffix) {
        String[] names = dir != null ? dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File d, String name) {
                return name.endsWith(suffix);
            }
        }) : null;
        // dir.list returns null when dir is not a directory or cannot be read; this turns that
        // into an empty array.
        return names != null ? names : new String[0];
    }

    /**
     * @return The report file names in dir, oldest first (names start with the creation time).
     */
    static String[] getReportFilenames(final File dir) {
        String[] names = getFilenames(dir, REPORT_SUFFIX);
        // The sort is by string, which matches the order of creation while the millisecond
        // prefixes have the same number of digits.
        Arrays.sort(names);
        return names;
    }

    static boolean deleteFile(final File file) {
        boolean deleted = file.delete();
        if (!deleted) {
            Log.w("YCrashManager", "Can't delete " + file);
        }
        return deleted;
    }

    /**
     * @return A new report file name from the current time; handled exceptions get "-hx".
     */
    static String reportFilename(final boolean silent) {
        return System.currentTimeMillis() + (silent ? HX_REPORT_SUFFIX : REPORT_SUFFIX);
    }

    static boolean isHandledException(final String reportName) {
        return reportName.endsWith(HX_REPORT_SUFFIX);
    }

    /**
     * Deletes the oldest reports so that at most keepCrashes crash reports and keepHx handled
     * exception reports remain in dir.
     */
    static void pruneReportFiles(final File dir, final int keepCrashes, final int keepHx) {
        List<String> crashes = new ArrayList<String>();
        List<String> hxs = new ArrayList<String>();
        for (String name : getReportFilenames(dir)) {
            (isHandledException(name) ? hxs : crashes).add(name);
        }
        // The oldest come first. For example, 7 crashes with keepCrashes 5 deletes indices 0 and
        // 1. With no more than keepCrashes files, the loop does not run.
        for (int i = 0; i < crashes.size() - keepCrashes; i++) {
            Log.i("YCrashManager", "Pruning " + crashes.get(i));
            deleteFile(new File(dir, crashes.get(i)));
        }
        for (int i = 0; i < hxs.size() - keepHx; i++) {
            Log.i("YCrashManager", "Pruning " + hxs.get(i));
            deleteFile(new File(dir, hxs.get(i)));
        }
    }

    /**
     * @return Tags for the report metadata, read from the manifest meta-data keys starting with
     *         "com.yahoo.crashmanager.tag."; null when there are none.
     */
    static Map<String, String> getTags(final Context context) {
        Map<String, String> tags = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            if (metaData != null) {
                for (String key : metaData.keySet()) {
                    Object value = metaData.get(key);
                    if (key.startsWith(TAG_META_DATA_PREFIX) && value != null) {
                        if (tags == null) {
                            tags = new HashMap<String, String>();
                        }
                        // For example, "com.yahoo.crashmanager.tag.team" becomes the tag "team".
                        // Non-string values are turned into text with toString.
                        tags.put(key.substring(TAG_META_DATA_PREFIX.length()), value.toString());
                    }
                }
            }
        } catch (Exception e) {
            Log.e("YCrashManager", "Can't read tags", e);
        }
        return tags;
    }

    /**
     * @return The user name saved in the crash manager preferences, or null.
     */
    static String getUsername(final Context context) {
        return prefs(context).getString(PREF_USERNAME, null);
    }

    /**
     * @return How many reports of the kind (handled exceptions when silent) were sent today. The
     *         count starts again each day (UTC).
     */
    static synchronized int getReportsSentTodayCount(final Context context, final boolean silent) {
        SharedPreferences prefs = prefs(context);
        // The day is stored as a UTC day number. The default -1 never equals today, so an unsaved
        // day reads as 0.
        long day = prefs.getLong(silent ? PREF_HX_SENT_EPOCH : PREF_CRASHES_SENT_EPOCH, -1L);
        return day == today() ? prefs.getInt(silent ? PREF_HX_SENT_COUNT : PREF_CRASHES_SENT_COUNT, 0) : 0;
    }

    static synchronized void incrementReportsSentTodayCount(final Context context, final boolean silent) {
        // Reading and writing happen under the same class lock, so two threads in this process do
        // not lose an increment. The first send of a new day writes 1.
        int count = getReportsSentTodayCount(context, silent) + 1;
        prefs(context).edit()
                .putInt(silent ? PREF_HX_SENT_COUNT : PREF_CRASHES_SENT_COUNT, count)
                .putLong(silent ? PREF_HX_SENT_EPOCH : PREF_CRASHES_SENT_EPOCH, today())
                .commit();
    }

    /**
     * @return Milliseconds still to wait before the next upload, so that uploads are at least
     *         interval apart; 0 when nothing was sent yet or the interval has passed.
     */
    static long sendDelayMillis(final Context context, final long interval) {
        long last = prefs(context).getLong(PREF_LAST_CRASH_SENT_TIME, 0L);
        if (last == 0L) {
            return 0L;
        }
        // For example, last 1000, interval 60000 and now 31000 give 30000. If now were 0 after the
        // clock was set back, 61000 would be capped at 60000.
        long delay = last + interval - System.currentTimeMillis();
        // A clock set back never makes the wait longer than one interval.
        return delay <= 0L ? 0L : Math.min(delay, interval);
    }

    /**
     * Records that an upload starts now, for {@link #sendDelayMillis(Context, long)}.
     */
    static void reportWillBeSent(final Context context) {
        // The time is recorded when the upload starts, not when it ends.
        prefs(context).edit().putLong(PREF_LAST_CRASH_SENT_TIME, System.currentTimeMillis()).commit();
    }

    /**
     * @return At most maxChars characters of the stream as UTF-8 text; "" for a null stream.
     */
    static String readStream(final InputStream in, final int maxChars) throws IOException {
        StringBuilder out = new StringBuilder();
        if (in != null) {
            Reader reader = new InputStreamReader(in, "UTF-8");
            // The buffer holds between 1 and 1024 chars. With maxChars 0 or less the loop never
            // runs, and "" is returned.
            char[] buf = new char[Math.max(1, Math.min(maxChars, 1024))];
            int len;
            while (out.length() < maxChars
                    && (len = reader.read(buf, 0, Math.min(buf.length, maxChars - out.length()))) > 0) {
                out.append(buf, 0, len);
            }
        }
        return out.toString();
    }

    static String reportTimeString(final long millis) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the digits ASCII, and the time is in the device's time zone.
        return new SimpleDateFormat(REPORT_TIME_FORMAT, Locale.US).format(new Date(millis));
    }

    static byte[] gzipDeflate(final File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            // The buffer starts at the file's size so that it need not grow while reading.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream((int) file.length());
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) > 0) {
                bytes.write(buf, 0, len);
            }
            return gzipDeflate(bytes.toByteArray());
        } finally {
            in.close();
        }
    }

    static byte[] gzipDeflate(final byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bytes);
        try {
            gzip.write(data);
        } finally {
            // close writes the gzip trailer, so it must run before toByteArray or the output is
            // cut short.
            gzip.close();
        }
        return bytes.toByteArray();
    }

    /**
     * @return The hex HMAC-SHA1 of data under the crash manager key.
     */
    static String sha1Hmac(final byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(HMAC_KEY, "HmacSHA1"));
            return toHex(mac.doFinal(data));
        } catch (GeneralSecurityException e) {
            // Unchecked, since the Java platforms are required to provide HmacSHA1.
            throw new IllegalStateException("HmacSHA1 unavailable", e);
        }
    }

    /**
     * @return The hex SHA-1 of data, or null for null data.
     */
    static String sha1Hex(final byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            return toHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-1 unavailable", e);
        }
    }

    private static String toHex(final byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // For example, the byte 0xAB (-85) shifts to -6 with its sign extended; & 0xf gives
            // 0xa, so 'a', and the low nibble gives 'b'.
            hex[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0xf];
            hex[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0xf];
        }
        return new String(hex);
    }

    private static long today() {
        // Integer division gives the UTC day number; for example, 2 * 86400000 + 5 gives day 2.
        return System.currentTimeMillis() / MILLIS_PER_DAY;
    }

    private static SharedPreferences prefs(final Context context) {
        // The preferences are in private mode, so only this app reads them.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
