/*
 * Sends buffered analytics rows as one POST per batch on a shared thread pool, and sends single
 * direct events as GET requests with all their data in the URL. Batch rows are gzip-compressed and
 * Base64-encoded into an insert query. Both paths first fill a shared static JSON object of batch
 * parameters. Fixed device and app values are written once by initBatchParams. Network,
 * advertiser-ID and device-ID values are refreshed on every send by setDynamicBatchParams, and
 * bpLock guards the puts, copies and key walks over that object. sendToYQL runs doSend on the pool
 * and retries once, and only after a success does it delete the sent rows from the buffer and
 * advance the batch number. doSend may compare a returned B cookie with the cached one and cache
 * it, while getBcookie derives one locally from the advertiser ID or the hashed device ID.
 */
package com.yahoo.uda.yi13n;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * This class handles all communication with the YQL service.  It builds
 * the URI and attempts to send the statistics.  If the sending of the
 * data is successful, the sent rows are deleted from the buffer.
 *
 */
public class YQLProxy {
    /**
     * Monitor for batchParamsData: the puts, the snapshot copy in doSend and the key walk in
     * doLogDirectEvent all take it, because batch sends, direct events and setBatchParam callers
     * run on different threads.
     */
    private static Object bpLock = new Object();
    // true while a send to YQL is still in progress
    protected static volatile boolean isFlushOngoing = false;
    /**
     * Separate monitor for the flush flag, so reading or writing the flag never waits on bpLock.
     */
    private static Object flushLock = new Object();
    /**
     * Its ordinal is sent as _uuidsrc, so WIFI is 0, SERIAL 1, ANDROID_ID 2, UUID 3 and GOOGLEPLAY
     * 4. Reordering the constants changes the values sent.
     */
    private enum UUID_SRC {
        WIFI,
        SERIAL,
        ANDROID_ID,
        UUID,
        GOOGLEPLAY,
    }

    /**
     * Sets whether a flush operation to YQL is in progress.
     *
     * @param inprogress
     *            the new value for isFlushOngoingFlag
     */
    protected static void setFlushOngoingFlag(boolean inprogress) {
        // sendToYQL sets this to true before queuing the task, and sets it back to false when the
        // task ends or when the pool rejects it.
        synchronized(flushLock) {
            isFlushOngoing = inprogress;
        }
    }

    /**
     * Gets whether a flush operation to YQL is in progress.
     *
     * @return true if a flush operation is in progress, and false otherwise
     */
    protected static boolean getFlushOngoingFlag() {
        synchronized(flushLock) {
            return isFlushOngoing;
        }
    }

    /**
     * Lower-case hex digits, indexed by a 4-bit nibble in toSHA1.
     */
    private final static char[] HEX_CHARS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e',
        'f' };

    /**
     * Sent as _batno in each batch. It starts at 1 and advances only after a batch is accepted, so
     * a retried batch carries the same number as its first attempt.
     */
    private static AtomicInteger batchNumber = new AtomicInteger(1);

    // These params are added to every event batch sent to the YQL service
    private volatile static JSONObject batchParamsData = null;
    /**
     * Built by initBatchParams and sent as the User-Agent header. It stays null until the first
     * send has initialized the batch parameters.
     */
    private static String userAgent = null;
    /**
     * Gzip level used by doSend, read from the complev config in initBatchParams. Until then it is
     * 0, which Deflater treats as no compression.
     */
    private static int COMPRESSION_LEVEL = 0;
    /**
     * Once true, later sends skip initBatchParams, so locale, app and OS values stay as they were
     * read on the first send.
     */
    private static boolean implicitBatchParamsAdded = false;

    /**
     * Last B cookie computed by getBcookie. doSend works with its own local variable of the same
     * name.
     */
    private static String bcookie = "";
    /**
     * When false, each send first installs the default TLS socket factory through
     * initHttpsUrlConnection.
     */
    private static boolean initializedHttpsURLConnection = false;
    /**
     * Static and shared across threads. It records the source used by the latest getDeviceID call,
     * and setDynamicBatchParams may overwrite it with GOOGLEPLAY before sending it.
     */
    private static UUID_SRC uuid_src = UUID_SRC.WIFI;

    /**
     * Eagerly created singleton returned by getInstance. Its pool serves both batch sends and
     * direct events.
     */
    private static YQLProxy _instance = new YQLProxy();
    /**
     * Shared by sendToYQL and logDirectEvent. Because the queue is unbounded, the pool never grows
     * past its three core threads, and extra tasks wait in arrival order.
     */
    private ThreadPoolExecutor threadPool = null;
    private LinkedBlockingQueue<Runnable> queue = null;
    private YI13N yi13n = null;

    /**
     * Constructor for the Proxy.  Creates the thread pool used for sending.
     */
    public YQLProxy() {
        // The queue has no capacity limit, so execute throws RejectedExecutionException only once
        // the pool has been shut down.
        queue = new LinkedBlockingQueue<Runnable>();
        threadPool = new ThreadPoolExecutor(3, 8, 90, TimeUnit.SECONDS, queue);
    }

    /**
     * Treats null, the empty string and any letter case of "unknown" as missing. Build.SERIAL
     * reports "unknown" when no serial is available, so such a value falls through to the next
     * identifier source.
     */
    private static boolean isEmpty(String s) {
        return s == null || s.equals("") || s.equalsIgnoreCase("unknown");
    }

    /**
     * Returns the SHA-1 digest of s as 40 lower-case hex characters, or the sentinel no_sha_1 when
     * hashing throws, which includes a null s.
     */
    public static String toSHA1(String s) {
        String s1 = "no_sha_1";
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.update(s.getBytes("UTF-8"), 0, s.length());
        } catch (Exception exception) {
            return s1;
        }
        byte abyte0[] = messageDigest.digest();
        StringBuilder stringbuilder = new StringBuilder();
        for (byte byte1 : abyte0) {
            // Each byte gives two digits, high nibble first. The mask drops the sign bits the
            // shift copies in, so byte 0xAB (-85) gives -85 >> 4 = -6, masked to 10 ('a'), then
            // 0xB ('b'), producing "ab".
            int i = byte1 >> 4 & 0xf;
            stringbuilder.append(HEX_CHARS[i]);
            int j = byte1 & 0xf;
            stringbuilder.append(HEX_CHARS[j]);
        }

        s1 = stringbuilder.toString();
        return s1;
    }

    /**
     * Reads Settings.Secure.ANDROID_ID through the YI13N app context, which must already be set
     * when this runs.
     */
    private static String getAndroidID() {
        return Settings.Secure.getString(YI13N.getInstance().appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Gets a user identifier
     *
     * @param yi13n
     *            the YI13N instance
     * @return the device id
     */
    @TargetApi(9)
    public static String getDeviceID(YI13N yi13n) {
        // Sources are tried in order: the Wi-Fi MAC address, then the build serial on API 9 and
        // up, then ANDROID_ID, then a UUID kept in shared preferences. The first non-empty one is
        // hashed, so the raw identifier is never returned.
        String s = "";

        WifiManager wifiMan = null;
        try {
            // A failure to get the Wi-Fi service is logged and leaves wifiMan null, which moves
            // the lookup on to the fallback sources.
            wifiMan = (WifiManager) YI13N.getInstance().appContext.getSystemService(Context.WIFI_SERVICE);
        } catch (Exception e) {
            YI13N.getInstance().logInternalException("getDeviceID", ULTUtils.generateStackTrace(e));
            if (YI13N.getInstance().getConsoleLoggingEnabled())
                InternalLogger
                .log("YI13N : exception happened when trying to access wifi manager. Exception: " + e.toString());
        }

        WifiInfo wifiInf = null;
        if (wifiMan != null)
            wifiInf = wifiMan.getConnectionInfo();

        if (wifiInf != null) {
            s = wifiInf.getMacAddress();
        }

        // Set before the fallbacks so that a found MAC address reports WIFI. Each fallback that
        // runs overwrites it, and SERIAL is replaced again when the serial turns out to be empty.
        uuid_src = UUID_SRC.WIFI;

        if (isEmpty(s)) {
            if (android.os.Build.VERSION.SDK_INT >= 9) {
                s = android.os.Build.SERIAL;
                uuid_src = UUID_SRC.SERIAL;
            }
            if (isEmpty(s)) {
                s = getAndroidID();
                uuid_src = UUID_SRC.ANDROID_ID;
            }
            if (isEmpty(s)) {
                s = getUUID();
                uuid_src = UUID_SRC.UUID;
            }
        }
        return toSHA1(s);
    }

    // UUID is another last resort device identifier
    private static String getUUID() {
        // Mode 0 is a private preferences file. The UUID created on the first call is returned on
        // later calls and across restarts, until the app data is cleared.
        final SharedPreferences prefs = YI13N.getInstance().appContext.getSharedPreferences("com.yahoo.uda.yi13n.uuid_file", 0);
        String uuid = prefs.getString("com.yahoo.uda.yi13n.uuid_key", "");
        if (isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("com.yahoo.uda.yi13n.uuid_key", uuid);
            // commit writes synchronously, so the UUID is stored before it is returned and hashed.
            editor.commit();
        }
        return uuid;
    }

    // helper function to initialize the batchParamsData object
    private static void initBatchParamsLite() {
        // init batchParamsData
        if (batchParamsData == null) {
            // Double-checked creation. The volatile field lets the unlocked check skip the lock
            // once the object exists, and the second check under bpLock stops two threads from
            // each replacing it.
            synchronized (bpLock) {
                if (batchParamsData == null) {
                    batchParamsData = new JSONObject();
                }
            }
        }
    }

    // fills in the static batch parameters
    private synchronized void initBatchParams() {
        // init batchParamsData
        if (batchParamsData == null) {
            // Same double-checked creation as in initBatchParamsLite. Values put earlier through
            // setBatchParam are kept, except for keys that this method writes below.
            synchronized (bpLock) {
                if (batchParamsData == null) {
                    batchParamsData = new JSONObject();
                }
            }
        }

        // A JSONException from any put stops filling the remaining keys, and the keys already
        // written stay in place.
        try {
            // to reference the app specific constants
            yi13n = YI13N.getInstance();

            YI13NMetaData meta;
            String lang = Locale.getDefault().getLanguage();
            if (lang == null) {
                lang = "";
            }
            String country = Locale.getDefault().getCountry();
            if (country == null) {
                country = "";
            }
            meta = YI13NMetaData.getInstance();
            // All fixed keys are written inside one bpLock block, so a snapshot taken in doSend
            // sees either none of them or all that were written.
            synchronized (bpLock) {
                batchParamsData.put("_lo", lang);
                batchParamsData.put("_dc", country);
                batchParamsData.put("_v", "5.2.2");
                batchParamsData.put("_pl", "5");

                String ywaproj = yi13n.getConfigValue("ywaprjid");

                // The project id is sent only when it is a number. Otherwise _ywa is left out, or
                // keeps a value set earlier through setBatchParam.
                if (ywaproj != null && ULTUtils.isNumber(ywaproj)) {
                    batchParamsData.put("_ywa", ywaproj);
                }

                String appname = meta.getAppName();
                String version = meta.getAppVersion();
                String buildnumber =  meta.getAppBuildNumber();
                String apptype = meta.getAppType();

                batchParamsData.put("_av", version);
                batchParamsData.put("_an", appname);
                batchParamsData.put("_at", apptype);
                batchParamsData.put("_bn", buildnumber);

                batchParamsData.put("_sr", meta.getScreenResolution());

                String versioncode = versionCodeForSDK(android.os.Build.VERSION.SDK_INT);

                batchParamsData.put("_os", "Android");
                batchParamsData.put("_osvn", versioncode);
                batchParamsData.put("_osv", android.os.Build.VERSION.RELEASE);
                batchParamsData.put("_dm", meta.getMake());
                batchParamsData.put("_dl", meta.getModel());
                batchParamsData.put("_dv", android.os.Build.DEVICE);

                // _yoo is added only when optout_on is true. A false setting leaves the key absent
                // rather than sending 0.
                boolean config_opt = YI13N.getInstance().getConfigValueBoolean("optout_on", false);

                if (config_opt) {
                    batchParamsData.put("_yoo", "1");
                }

                String hashed_android_id = "";
                // Any failure reading ANDROID_ID leaves the value empty, and the empty value is
                // sent unhashed as _andid.
                try {
                    hashed_android_id = getAndroidID();
                } catch (Exception e) {

                }
                if (!ULTUtils.isEmpty(hashed_android_id)) {
                    hashed_android_id = toSHA1(hashed_android_id);
                }
                batchParamsData.put("_andid", hashed_android_id);

                // Joins the app name and version with the OS release, the product and the SDK name
                // from versionCodeForSDK. For example, API 19 ends the string with
                // "Build/KITKAT);".
                userAgent = "YahooMobile/1.0 (" + appname + "; " + version + "); (Linux; U; Android "
                    + android.os.Build.VERSION.RELEASE + "; " + android.os.Build.PRODUCT + " Build/" + versioncode
                    + ");";

                COMPRESSION_LEVEL = getCompressionLevel();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    // set the values that can change from time to time
    private static void setDynamicBatchParams() {
        // Called before every send, so carrier, network, advertiser ID and device ID reflect the
        // moment of sending. The metadata and ID lookups run outside bpLock, and only the puts
        // hold it.
        boolean logging = YI13N.getInstance().getConsoleLoggingEnabled();
        try {
            YI13NMetaData meta = YI13NMetaData.getInstance();
            String carrier = meta.getCarrier();
            String mccmnc = meta.getMCCMNC();
            String networkType = meta.getNetworkType();
            String conType = meta.getConnectionType();
            String android_id = null;
            // When this is null, the put of _diaidu below removes that key, because JSONObject.put
            // with a null value removes the mapping. _diaid stays empty.
            String advertiser_id = GooglePlayWrapper.getAdvertiserID();
            String advertiser_id_hashed = "";

            if (advertiser_id != null && advertiser_id.length() > 0)
                advertiser_id_hashed = toSHA1(advertiser_id);

            if (logging) {
                InternalLogger.log("YI13N: got advertiser ID " + advertiser_id + " from GP");
            }

            // Recomputed on every send, which also resets uuid_src to the source found now.
            android_id = getDeviceID(YI13N.getInstance());

            synchronized (bpLock) {
                batchParamsData.put("_cr", carrier);
                batchParamsData.put("_mccmnc", mccmnc);
                batchParamsData.put("_nt", networkType);
                batchParamsData.put("_ct", conType);
                batchParamsData.put("_diaid", advertiser_id_hashed);
                batchParamsData.put("_diaidu", advertiser_id);

                // Limit-ad-tracking flag from GooglePlayWrapper, sent as the string "1" or "0".
                batchParamsData.put("_lat", GooglePlayWrapper.getOptout() ? "1" : "0");

                batchParamsData.put("_aim", YI13NMetaData.getInstance().getAimOptout());

                // bcookie V0 is always sent empty
                String v0bcookie = "";
                batchParamsData.put("_bcv0", v0bcookie);

                if (android_id != null) {
                    batchParamsData.put("_di", android_id);

                    // a valid advertiser id marks google play as the uuid source
                    if (!ULTUtils.isEmpty(advertiser_id)) {
                        // Example: a device whose MAC address was found still reports _uuidsrc 4
                        // once an advertiser ID is known, even though _di holds the hashed MAC.
                        uuid_src = UUID_SRC.GOOGLEPLAY;
                    }
                    batchParamsData.put("_uuidsrc", uuid_src.ordinal());
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /*
     * Helper method used to normalize which protocol will be used in the call.
     */
    private static boolean useHttps() {
        return YI13N.getInstance().getUseHTTPS();
    }

    /*
     * Installs a default TLS socket factory for HTTPS connections.
     */
    private static synchronized void initHttpsUrlConnection() {
        // Builds a TLS context with the default key managers, trust managers and random source,
        // and installs its factory as the process-wide default for later HttpsURLConnections.
        // Errors are only printed, which leaves the previous default in place.
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, null, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
    }

    // Based on the configuration decide the sections of URI
    private static String makeURI(boolean isCompressed) {
        // Host choice: devmode STAGING or DEBUG picks a fixed host, and MANUAL uses
        // __overridable_yql_server when it is non-empty, otherwise production. Any other devmode
        // keeps the production host but is still sent as yhlEnv, and a missing devmode sends PROD.
        YI13N yi13n = YI13N.getInstance();
        boolean debug = yi13n.getDebug();
        String host = "analytics.query.yahoo.com";
        String yql_mode = yi13n.getConfigValue("devmode");

        if (yql_mode != null) {
            if (yql_mode.equals(YI13N.DevMode.STAGING.toString()))
                host = "stage-host.example";
            else if (yql_mode.equals(YI13N.DevMode.DEBUG.toString()))
                host = "nightly-host.example";
            else if (yql_mode.equals(YI13N.DevMode.MANUAL.toString())) {
                String yqlUrl = yi13n.getConfigValue("__overridable_yql_server");

                if (yqlUrl == null || yqlUrl.equals("")) {
                    InternalLogger
                    .log("Invalid setting for YI13N.OVERRIDABLE_YQL_SERVER.  Must be non-null and non-empty string.  Setting YQL destination as production.");
                } else {
                    host = yqlUrl;
                }
            }
        } else
            yql_mode = YI13N.DevMode.PROD.toString();

        StringBuilder uriStringBuilder = new StringBuilder(256);

        // handle protocol -- http or https -- to be used in the call.
        uriStringBuilder.append(useHttps() ? "https://" : "http://");

        uriStringBuilder.append(host);
        uriStringBuilder.append("/v1/public/yql?format=json");

        // getDebug controls these query flags, while the stats posting in doSend is controlled by
        // getDebugMode.
        if (debug)
            uriStringBuilder.append("&debug=true&diagnostics=true");
        if (isCompressed)
            uriStringBuilder.append("&yhlCompressed=true");

        //append epoch in milliseconds to URI
        long batchTimeMS = System.currentTimeMillis();
        // The time is taken when the URI is built, so the retry in sendToYQL sends a later yhlBTMS
        // than the first attempt.
        uriStringBuilder.append("&yhlClient=app&yhlBTMS=" + batchTimeMS);

        if (yi13n.getConsoleLoggingEnabled()) {
            InternalLogger.log("yhlEnv: " + yql_mode);
        }
        uriStringBuilder.append("&yhlURLEncoded=0");
        uriStringBuilder.append("&yhlEnv=" + yql_mode);
        uriStringBuilder.append("&yhlVer=1");
        uriStringBuilder.append("&cacheAsyncByDefault=true");

        return uriStringBuilder.toString();

    }

    // internal function to construct the insert query for the payload
    private static String getYQLQuery(String payload) {
        // Wraps the payload in a single-row INSERT into data.track2. doSend later URL-encodes the
        // whole query as the form field q.
        StringBuilder queryStringBuilder = new StringBuilder(8192);

        queryStringBuilder.append("INSERT INTO ").append("data.track2").append(" (trackdata) VALUES ('")
        .append(payload).append("')");

        return queryStringBuilder.toString();
    }

    private static int getCompressionLevel() {

        // complev comp_best gives 9 and comp_fast gives 1. Any other value, or a missing one,
        // gives -1.
        int comp_level = Deflater.DEFAULT_COMPRESSION; // set default compression
        // level
        String comp_config = YI13N.getInstance().getConfigValue("complev");
        if (comp_config != null) {
            if (comp_config.equals("comp_best"))
                comp_level = Deflater.BEST_COMPRESSION;
            else if (comp_config.equals("comp_fast"))
                comp_level = Deflater.BEST_SPEED;
        }
        return comp_level;
    }

    /*
     * Sends the logs to the YQL service.
     *
     * @param rows
     *            the batch of logs to send to the service
     * @param needBatchNumber
     *            whether the batch number is added to the batch parameters
     *
     * @return true if the send was successful, false in all other cases
     */
    // subfunction which is called by sendToYQL
    @TargetApi(9)
    public boolean doSend(JSONArray rows, boolean needBatchNumber) {
        // Set to true only on an HTTP 200. The early exits before the request return false.
        boolean result = false;

        boolean logging = YI13N.getInstance().getConsoleLoggingEnabled();
        YI13N yi13n = YI13N.getInstance();

        // Sending before initialization returns false, so sendToYQL does not delete the rows and
        // makes its second attempt.
        if (yi13n == null || !yi13n.isInitialized()) {
            if (logging)
                InternalLogger.log("YI13N Error : dosend() is called before YI13N is initialized");

            return result;
        }
        // The first send fills the fixed parameters. The flag is set afterwards without a lock, so
        // two first sends can both run initBatchParams, one after the other because it is
        // synchronized.
        if (!implicitBatchParamsAdded) {
            initBatchParams();
            setFlagForBatchParam(true);
        }

        setDynamicBatchParams();

        JSONObject json = new JSONObject();
        String advertiserID_used = null;
        try {
            json.put("r", rows);

            // batchParamsData may be modified by other threads, so the copy is made under the lock
            synchronized (bpLock) {
                // Copies through toString so that _batno goes only into this copy, and
                // batchParamsData itself never holds the batch number.
                JSONObject savedBatchParamsData = new JSONObject(batchParamsData.toString());

                if (needBatchNumber) {
                    savedBatchParamsData.put("_batno", batchNumber.get());
                }

                json.put("bp", savedBatchParamsData);
                // Kept so that the B cookie from this response is cached with the advertiser ID
                // that was actually sent, even if another thread refreshes the parameters
                // meanwhile.
                advertiserID_used = batchParamsData.optString("_diaidu", null);
            }
        } catch (JSONException e) {
            e.printStackTrace();

            return result;
        }

        String payload;
        try {
            // If encoding fails, the plain JSON string is used as the payload.
            payload = new String(json.toString().getBytes("UTF-8"), "UTF-8");
        } catch (Exception e1) {
            e1.printStackTrace();
            payload = json.toString();
        }

        if (logging)
            InternalLogger.log(payload);

        boolean is_compressed = true;

        if (logging) {

            try {
                InternalLogger.log("YI13N PAYLOAD: " + json.toString(3));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The anonymous subclass sets the protected Deflater field def in its instance
            // initializer, which applies COMPRESSION_LEVEL to this gzip stream.
            BufferedOutputStream bufos = new BufferedOutputStream(new GZIPOutputStream(bos) {
                        {
                            def.setLevel(COMPRESSION_LEVEL);
                        }
                    }, 4096);
            bufos.write(payload.getBytes("UTF-8"));
            // close finishes the gzip stream and writes its trailer, so it must run before
            // toByteArray, or the bytes read would be incomplete.
            bufos.close();
            // is_compressed starts as true and turns false only when this block throws. In that
            // case payload still holds the raw JSON, and the URI leaves out yhlCompressed.
            payload = Base64.encode(bos.toByteArray());
            if (payload.length() > 0) {
                is_compressed = true;
                if (logging)
                    InternalLogger.log("payload is now " + payload);
            }
        } catch (Exception e) {
            // catching all kinds of exceptions on gzipping
            e.printStackTrace();
            is_compressed = false;
        }

        // Runs before the connection is opened, so the HTTPS request uses the installed factory.
        if (!initializedHttpsURLConnection)
            initHttpsUrlConnection();

        // build URI
        String uri = makeURI(is_compressed);
        if (logging)
            InternalLogger.log("YI13N sending to " + uri);

        // collect all the cookies in the cookie jar
        ArrayList<String> cookieList = new ArrayList<String>();
        // Cookie header order: jar entries first, then the cached B cookie if isBCookieValid
        // accepts it, then AO. They are joined with ';' and no space, for example k=v;B=b1;AO=a1.
        ConcurrentHashMap<String,String> cj = YI13N.getInstance().getCookieJar();
        if (cj != null) {
            Iterator<Map.Entry<String, String>> it = cj.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> pairs = (Map.Entry<String, String>) it.next();
                cookieList.add(pairs.getKey() + "=" + pairs.getValue());
            }
        }
        String cachedBCookie = YI13NMetaData.getCachedBcookie();

        if (ULTUtils.isBCookieValid(cachedBCookie)) {
            cookieList.add("B" + "=" + cachedBCookie);
        }

        String effectiveAOCookie = YI13NMetaData.getInstance().getEffectiveAOCookie();
        if (!ULTUtils.isEmpty(effectiveAOCookie)) {
            cookieList.add("AO" + "=" + effectiveAOCookie);
        }

        // An empty list gives an empty string, and then no Cookie header is sent.
        String cookieValue = ULTUtils.join(cookieList, ';');

        // query string
        String q = getYQLQuery(payload);
        if (logging)
            InternalLogger.log("QUERY: " + q);

        String response = null;
        // Holds the B value from this response and shadows the static field. It stays empty when
        // the response sets no B cookie.
        String bcookie = "";
        HttpURLConnection con = null;
        java.util.Scanner inStream = null;
        OutputStream os = null;
        BufferedWriter writer = null;

        try {
            con = (HttpURLConnection) new URL(uri).openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setReadTimeout(60000);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setRequestProperty("User-Agent", userAgent);
            // Carries the hashed advertiser ID, or the hashed device ID from _di when _diaid is
            // empty.
            con.setRequestProperty("X-YDI", !ULTUtils.isEmpty(batchParamsData.optString("_diaid")) ? batchParamsData
                    .optString("_diaid") : batchParamsData.optString("_di"));
            if (!cookieValue.equals("")) {
                con.setRequestProperty("Cookie", cookieValue);
                if (YI13N.getInstance().getConsoleLoggingEnabled())
                    InternalLogger.log("Set cookie header: " + cookieValue);
            }

            StringBuilder querystring = new StringBuilder();
            querystring.append(URLEncoder.encode("q", "UTF-8")).append("=").append(URLEncoder.encode(q, "UTF-8"));

            // Opens the connection for writing. getResponseCode below completes the request and
            // waits for the reply.
            os = con.getOutputStream();
            writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(querystring.toString());
            writer.flush();
            // handle the response from the YQL server
            int code = con.getResponseCode();

            StringBuilder result_sb = new StringBuilder();

            // Only 200 counts as success. Other codes read the error body for logging and the
            // debug stats, and an exception before the status is read leaves result false and
            // response null.
            if (code == HttpURLConnection.HTTP_OK) {
                inStream = new java.util.Scanner(con.getInputStream());
                result = true;
            } else {
                inStream = new java.util.Scanner(con.getErrorStream());
            }

            while (inStream.hasNextLine())
                result_sb.append(inStream.nextLine());
            response = result_sb.toString();
            if (logging)
                InternalLogger.log(response);

            // pick up the bcookie from the Set-Cookie response headers
            Map<String, List<String>> map = con.getHeaderFields();
            if (map != null) {
                List<String> cookies = map.get("Set-Cookie");
                if (cookies != null) {
                    for (String c : cookies) {
                        // Splits at the first '='. Example: "B=abc&b=3; path=/" yields the key B
                        // and the value abc&b=3, and a header with no ';' after the '=' keeps
                        // everything after it.
                        String key = c.substring(0, c.indexOf("="));
                        if ("B".equals(key)) {
                            // When several B cookies are present, the last one wins. The value
                            // stops before any attributes that follow it, such as "; path=".
                            bcookie = c.substring(c.indexOf("=") + 1, c.indexOf(";") > c.indexOf("=") ? c.indexOf(";") : c.length());

                            if (logging)
                                InternalLogger.log("YI13N: found bcookie " + bcookie);
                        }
                    }
                }
            }
        } catch (Exception e) {
            InternalLogger.log("YI13N ERROR: Send to YQL Failed.  Dumping stack.");
            InternalLogger.log(e.toString());
        } finally {
            // Streams and the connection are released after failures too. Close errors are
            // ignored, so they do not change the send result.
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                }
            }
            if (con != null) {
                con.disconnect();
            }
            if (inStream != null) {
                inStream.close();
            }
        }

        // In debug mode, the URI and query.results from the response are posted to the stats
        // object. If parsing fails, the object still carries the URI.
        if (yi13n.getDebugMode() && response != null) {
            JSONObject o = new JSONObject();
            try {
                o.put("uri", uri);
                JSONObject rvJSONObject = new JSONObject(response);
                JSONObject query = (JSONObject) rvJSONObject.get("query");
                o.put("results", query.get("results"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            YI13NStatistics stats = yi13n.getStats();
            stats.postStats(o.toString());
        }

        if (bcookie != null && !isEmpty(bcookie)) {
            // If the cached bcookie matches the returned one in its
            // first 13 characters, the cached one is kept.
            // Otherwise the one returned by the response is cached.

            String oldCachedBcookie = YI13NMetaData.getCachedBcookie();
            if (oldCachedBcookie != null && !isEmpty(oldCachedBcookie)) {
                // Example: a cached b1234567890abXYZ and a returned b1234567890abQRS share their
                // first 13 characters, so nothing is written and the method returns the HTTP
                // result here.
                if (bcookie.startsWith(oldCachedBcookie.substring(0, 13))) {

                    if (YI13N.getInstance().getConsoleLoggingEnabled())
                        InternalLogger
                        .log("The bcookie returned by YQL matches the one in cache. The cached one will be preserved");
                    return result;
                }
            }

            if (YI13N.getInstance().getConsoleLoggingEnabled())
                InternalLogger.log("YQLProxy: bcookie cached in file at the end of flush call. Bcookie : " + bcookie
                        + " Advertiser ID : " + advertiserID_used);

            // Reached when no cookie was cached or the first 13 characters differ. The new cookie
            // is stored together with the advertiser ID recorded for this batch.
            YI13NMetaData.cacheAdIDAndBcookie(advertiserID_used, bcookie);

            if (oldCachedBcookie != null && !isEmpty(oldCachedBcookie)) {
                if (!bcookie.startsWith(oldCachedBcookie.substring(0, 13))) {

                    if (YI13N.getInstance().getConsoleLoggingEnabled())
                        InternalLogger
                        .log("YQLProxy Warning: bcookie generated locally and remotely are different. Locally generated Bcookie : "
                                + oldCachedBcookie + " Remotely generated Bcookie :" + bcookie);
                }
            }
        }

        return result;
    }

    /**
     * Queues the send and returns true at once, before any network work, so the return value says
     * nothing about the outcome. The rows in rowsToDel are deleted only if one of the two attempts
     * succeeds.
     */
    public boolean sendToYQL(JSONArray rows, final ArrayList<Integer> rowsToDel) {
        final JSONArray _rows = rows;
        // Set before queuing, so a flag check made right after this call already sees a flush in
        // progress.
        setFlushOngoingFlag(true);

        try {
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // At most two attempts, back to back with no pause. Both pass needBatchNumber
                    // as true, and because batchNumber changes only after a success, both carry
                    // the same _batno.
                    boolean success = doSend(_rows, true);

                    if (!success) {
                        if (YI13N.getInstance().getConsoleLoggingEnabled()) {
                            InternalLogger.log("YQLProxy: first attempt to send data to YQL failed. Trying another time");
                        }
                        success = doSend(_rows, true);

                        if (success) {
                            // Deleting the rows and then advancing the counter happen only after a
                            // successful attempt, so the rows of a batch that fails twice are not
                            // deleted.
                            YI13N.getInstance().getBuffer().commitDelete(rowsToDel);
                            batchNumber.incrementAndGet();
                            if (YI13N.getInstance().getConsoleLoggingEnabled()) {
                                InternalLogger.log("YQLProxy: second attempt to send data to YQL succeeds!");
                            }
                        } else {
                            if (YI13N.getInstance().getConsoleLoggingEnabled()) {
                                InternalLogger.log("YQLProxy: second attempt to send data to YQL still failed");
                            }

                            YI13N.getInstance().logInternal("Warning : Two attempts to send data to YQL fail", null);
                        }
                    } else {
                        YI13N.getInstance().getBuffer().commitDelete(rowsToDel);
                        batchNumber.incrementAndGet();
                    }

                    // clear the flag once the send has completed
                    setFlushOngoingFlag(false);
                }

            });

        } catch (RejectedExecutionException e) {
            if (YI13N.getInstance().getConsoleLoggingEnabled()) {
                InternalLogger.log("YI13N Error: sendToYQL is rejected because of RejectedExecutionException "
                        + e.getMessage());
            }

            // A rejected task never runs, so the flag is cleared here instead, and the rows are
            // not deleted.
            setFlushOngoingFlag(false);
        }

        return true;
    }

    /**
     * Sets the batch parameter key to the input string value.  If the key is already an existing batch parameter, it will be overridden.
     *
     * @param key
     *            the parameter key to set or override.  Must be a valid string type.
     * @param value
     *            the parameter value to set
     */
    public static void setBatchParam(String key, String value) {
        // A key that isValidULTKey rejects is dropped without a message. The key outcm is refused
        // with a log entry.
        if (ULTUtils.isValidULTKey(key)) {
            if (key != null && key.equals("outcm")) {
                InternalLogger.log("YI13N ERROR: Invalid page parameter key: " + "outcm"
                        + ". User should never use the key " + "outcm");
            } else
                setBatchParamInternal(key, value);
        }
    }

    /**
     * Sets the batch parameter key to the input integer value.  If the key is already an existing batch parameter, it will be overridden.
     *
     * @param key
     *            the parameter key to set or override.
     * @param value
     *            the param value to set
     */
    public static void setBatchParam(String key, Integer value) {
        if (ULTUtils.isValidULTKey(key))
            setBatchParamInternal(key, value);
    }

    /**
     * Sets the batch parameter key to the input object value.  If the key is already an existing batch parameter, it will be overridden.
     *
     * @param key
     *            the parameter key to set or override
     * @param value
     *            the param value to set
     */
    public static void setBatchParamInternal(String key, Object value) {
        // Creates only the empty object, without the fixed parameters, so values can be set before
        // the first send. The first send's initBatchParams and every setDynamicBatchParams then
        // overwrite any key they also write.
        initBatchParamsLite();

        try {
            synchronized (bpLock) {
                batchParamsData.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the bcookie associated with the current user and passes it to the given callback.
     *
     * @param callback the callback that takes the onCompleted method. onCompleted is called when Advertiser ID has been fetched
     */

    public void getBcookie(final YI13N.GetBcookieCallback callback) {

        // The work runs in the callback once GooglePlayWrapper has fetched the advertiser ID, so
        // the cookie reaches the caller only through callback.onCompleted.
        GooglePlayWrapper.setAdvertiserID(new GooglePlayWrapper.fetchAdvertiserIDCallback() {
            public void onCompleted(String advertiserID) {
                String cached_aid = YI13NMetaData.getCachedAdvertiserID();
                String hashed_new_advertiserID = "";
                if (!ULTUtils.isEmpty(advertiserID)) {
                    hashed_new_advertiserID = toSHA1(advertiserID);
                }

                // An unchanged hashed advertiser ID together with a non-empty cached cookie
                // returns the cached cookie. An empty new ID hashes to "" here, so it matches a
                // cached empty ID.
                if (hashed_new_advertiserID.equals(cached_aid)) {
                    // If the advertiser ID hasn't changed, we just get the bcookie from cache
                    String cachedBcookie = YI13NMetaData.getCachedBcookie();
                    if (cachedBcookie != null && cachedBcookie.length() > 0) {
                        if (YI13N.getInstance().getConsoleLoggingEnabled())
                            InternalLogger.log("YQLProxy: getbcookie with callback called. Found cached bcookie " + cachedBcookie);

                        if (callback != null) {
                            callback.onCompleted(cachedBcookie, null);
                        }

                        // if cached bcookie is found, we are done
                        return;
                    }
                }
                if (YI13N.getInstance().getConsoleLoggingEnabled())
                    InternalLogger.log("YQLProxy: getbcookie with callback called. Advertiser id has changed");

                // Compute Bcookie from advertiserID
                if (!ULTUtils.isEmpty(hashed_new_advertiserID) && !("no_sha_1".equals(hashed_new_advertiserID))) {
                    // no_sha_1 is toSHA1's failure value, so a failed hash is treated like a
                    // missing ID and the cookie is derived from the hashed device ID.
                    bcookie = ULTUtils.getBcookie(hashed_new_advertiserID);
                } else {
                    bcookie = ULTUtils.getBcookie(getDeviceID(YI13N.getInstance()));
                }

                // The callback gets the new cookie before it is cached, even when isBCookieValid
                // rejects it. Only a valid cookie is stored, together with the raw advertiser ID.
                if (callback != null) {
                    callback.onCompleted(bcookie, null);
                }

                if (ULTUtils.isBCookieValid(bcookie)) {
                    // cache the bcookie to local storage
                    if (YI13N.getInstance().getConsoleLoggingEnabled())
                        InternalLogger.log("YQLProxy: bcookie cached in file at the end of getBcookie call. Bcookie : " + bcookie + " Advertiser ID : " + advertiserID);

                    YI13NMetaData.cacheAdIDAndBcookie(advertiserID, bcookie);
                }
            }
        });
    }

    /**
     * Makes up to three attempts on the pool. An empty result means the event was sent or skipped
     * by sampling, and it ends the loop.
     */
    public void logDirectEvent(final long spaceId, final ULTContext ult, final int samplingPercentage,
            final String bcookie, final String hostName) {
        final ULTContext _ult = ult;
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                StringBuilder result = new StringBuilder();

                for (int i = 0; i < 3; i++) {
                    String tempResult = doLogDirectEvent(spaceId, _ult, samplingPercentage, bcookie, hostName);

                    if (ULTUtils.isEmpty(tempResult))
                        return;
                    else if(ULTUtils.isEmpty(hostName)){
                        // Failure text is collected only when no host name was passed. After three
                        // failures it reads "0try : ...1try : ...2try : ..." with no separator
                        // between attempts.
                        result.append(i + "try : " + tempResult);
                        // After the third failure with spaceId 0, two events go through logEvent:
                        // the caller's page params with _samplev and _err_rs added, which changes
                        // that PageParams object, and a LOGDIRECT FAILURE event carrying the
                        // collected text in _err_st.
                        if (i == 2 && spaceId == 0) {
                            YI13N yi13n = YI13N.getInstance();
                            PageParams pp = _ult.pp;
                            pp.addPair("_samplev", samplingPercentage);
                            pp.addPair("_err_rs", "3 logDirectEvent calls all fail with bcookie : " +bcookie);

                            long spaceIdSent = yi13n.getAppSpaceid();
                            yi13n.logEvent(spaceIdSent, null, pp);

                            PageParams ppErr = new PageParams();
                            ppErr.addPair("_err_st", result.toString());
                            yi13n.logEvent(spaceIdSent, "LOGDIRECT FAILURE", ppErr);
                        }
                    }
                }
            }
        });

    }
    /**
     * Returns "" when the event was sent with HTTP 200 or skipped by sampling, and an error text
     * otherwise. logDirectEvent treats any non-empty result as a failure and tries again.
     */
    public String doLogDirectEvent(long spaceId, ULTContext ult, int samplingPercentage, String bcookie,
            String hostName) {
        StringBuilder result = new StringBuilder();
        yi13n = YI13N.getInstance();
        if (!yi13n.isInitialized()) {
            return "ERROR : YI13N NOT INITIALIZED";
        }
        if (!initializedHttpsURLConnection) {
            initHttpsUrlConnection();
        }
        boolean logging = yi13n.getConsoleLoggingEnabled();
        if (logging)
            InternalLogger.log("logDirect: bcookie=" + bcookie);
        // An empty or "unknown" bcookie stops the send before sampling is checked.
        if (isEmpty(bcookie)) {
            return "ERROR : BCOOKIE IS EMPTY";
        }

        // sampling will be applied locally. If rand_in hits some value, then don't hit the server.
        int sampling_value = YI13NMetaData.getSamplingValue();
        if (logging)
            InternalLogger.log("logDirect: sampling value=" + sampling_value);
        // Skips the send when the sampling value is at least the percentage. For example, a value
        // of 37 with samplingPercentage 20 returns "" here, while 50 goes on to send.
        if (sampling_value >= samplingPercentage) {
            return "";
        }

        String uriString = "";

        // Same first-send initialization and per-send refresh as in doSend, because the batch
        // parameters become query parameters below.
        if (!implicitBatchParamsAdded) {
            initBatchParams();
            setFlagForBatchParam(true);
        }

        setDynamicBatchParams();
        // Seconds since the epoch, truncated to int, and sent as both t and _ts.
        int ts = (int) (System.currentTimeMillis() / 1000L);

        // Host precedence: the hostName argument, then __overridable_geo_server when it is
        // non-empty, then the default geo host. The path is always /p.
        String hostnameToBeused = "geo.yahoo.com"; // default geo host
        // server
        String hosturl = yi13n.getConfigValue("__overridable_geo_server");
        if (hosturl != null && !hosturl.equals(""))
            hostnameToBeused = hosturl;

        Uri.Builder builder = new Uri.Builder();

        String protocol = yi13n.getUseHTTPS() ? "https" : "http";
        if (!ULTUtils.isEmpty(hostName)) {
            builder.scheme(protocol).encodedAuthority(hostName).appendPath("p"); // use
            // what's passed in if not null
        } else {
            builder.scheme(protocol).encodedAuthority(hostnameToBeused).appendPath("p");
        }

        // spaceId 0 puts the app's own space id in s. Any other value goes in s, and the app space
        // id is added as _appsid.
        if (spaceId == 0) {
            builder.appendQueryParameter("s", Long.toString(yi13n.getAppSpaceid()));
        } else {
            builder.appendQueryParameter("s", Long.toString(spaceId));
            builder.appendQueryParameter("_appsid", Long.toString(yi13n.getAppSpaceid()));
        }

        builder.appendQueryParameter("t", Integer.toString(ts));
        builder.appendQueryParameter("_ts", Integer.toString(ts));

        String key, val;
        // Every batch parameter except outcm becomes a query parameter. getString returns a number
        // as its text, so an Integer set through setBatchParam is sent as digits.
        synchronized (bpLock) {
            for (Iterator<?> i = batchParamsData.keys(); i.hasNext();) {
                key = (String) i.next();
                if(key != null && key.equals("outcm")){
                    InternalLogger
                    .log("YI13N ERROR: Invalid page parameter key: "
                            + "outcm"
                            + ". User should never use the key "
                            + "outcm");
                    continue;
                }
                try {
                    val = batchParamsData.getString(key);
                    builder.appendQueryParameter(key, val);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Page parameters follow the batch ones, so a key present in both appears twice in the
        // URL, with the batch value first.
        for (Iterator<String> i = ult.pp.getMap().keySet().iterator(); i.hasNext();) {
            key = i.next();
            val = ult.pp.getMap().get(key).toString();
            builder.appendQueryParameter(key, val);
        }

        uriString = builder.build().toString();
        if (logging)
            InternalLogger.log("logDirect: URL " + uriString);

        // collect all the cookies in the cookie jar
        ArrayList<String> cookieList = new ArrayList<String>();
        ConcurrentHashMap<String,String> cj = YI13N.getInstance().getCookieJar();
        if (cj != null) {
            Iterator<Map.Entry<String, String>> it = cj.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> pairs = (Map.Entry<String, String>) it.next();
                cookieList.add(pairs.getKey() + "=" + pairs.getValue());
            }
        }

        // Unlike doSend, the B cookie here is the argument passed in, not the cached one.
        if (ULTUtils.isBCookieValid(bcookie)) {
            cookieList.add("B" + "=" + bcookie);
        }

        String effectiveAOCookie = YI13NMetaData.getInstance().getEffectiveAOCookie();
        if (!ULTUtils.isEmpty(effectiveAOCookie)) {
            cookieList.add("AO" + "=" + effectiveAOCookie);
        }

        HttpURLConnection con = null;
        java.util.Scanner inStream = null;

        try {
            con = (HttpURLConnection) new URL(uriString).openConnection();
            con.setDoInput(true);
            con.setReadTimeout(60000);
            // A GET with all data in the URL and no body. The User-Agent is the batch one with a
            // fixed prefix.
            con.setRequestMethod("GET");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setRequestProperty("User-Agent", "YHOO " + userAgent);
            con.setRequestProperty("X-YDI", !ULTUtils.isEmpty(batchParamsData.optString("_diaid")) ? batchParamsData
                    .optString("_diaid") : batchParamsData.optString("_di"));

            String cookieValue = ULTUtils.join(cookieList, ';');
            if (!cookieValue.equals("")) {
                con.setRequestProperty("Cookie", cookieValue);
                if (YI13N.getInstance().getConsoleLoggingEnabled())
                    InternalLogger.log("YI13N : logDirectEvent Set cookie header: " + cookieValue);
            }

            con.connect();

            StringBuilder sb = new StringBuilder();
            // getInputStream throws for a status of 400 or higher, so those failures reach the
            // catch block as EXCEPTION text. The status check below reports other codes that are
            // not 200.
            inStream = new java.util.Scanner(con.getInputStream());

            while (inStream.hasNextLine())
                sb.append(inStream.nextLine());

            int code = con.getResponseCode();
            if (logging)
                InternalLogger.log("logDirect response:" + sb);
            if (code != 200) {
                result.append(" STATUS CODE : " + code);
            }
        } catch (Exception e) {
            InternalLogger.log("YI13N ERROR: Send to geo.yahoo.com Failed.  Dumping stack.");
            InternalLogger.log(e.toString());
            // Any failure text makes logDirectEvent try again, up to three attempts in total.
            result.append(" EXCEPTION : " + e.toString());
        } finally {
            if (con != null) {
                con.disconnect();
            }
            if (inStream != null) {
                inStream.close();
            }
        }

        return result.toString();

    }

    /**
     * Gets the singleton instance of this proxy
     *
     * @return the singleton instance
     */
    public static YQLProxy getInstance() {
        return _instance;
    }

    /**
     * Maps an API level to its release name. For example, 21 gives Lollipop, and a level not
     * listed, such as 23, gives "Unknown".
     */
    private static String versionCodeForSDK(int i) {
        String SDK_Name = "Unknown";
        switch (i) {
        case 1:
            SDK_Name = "BASE";
            break;

        case 2:
            SDK_Name = "BASE_1_1";
            break;

        case 3:
            SDK_Name = "CUPCAKE";
            break;

        case 4:
            SDK_Name = "DONUT";
            break;

        case 5:
            SDK_Name = "ECLAIR";
            break;

        case 6:
            SDK_Name = "ECLAIR_0_1";
            break;

        case 7:
            SDK_Name = "ECLAIR_MR1";
            break;

        case 8:
            SDK_Name = "FROYO";
            break;

        case 9:
            SDK_Name = "GINGERBREAD";
            break;

        case 10:
            SDK_Name = "GINGERBREAD_MR1";
            break;

        case 11:
            SDK_Name = "HONEYCOMB";
            break;

        case 12:
            SDK_Name = "HONEYCOMB_MR1";
            break;

        case 13:
            SDK_Name = "HONEYCOMB_MR2";
            break;

        case 14:
            SDK_Name = "ICE_CREAM_SANDWICH";
            break;

        case 15:
            SDK_Name = "ICE_CREAM_SANDWICH_MR1";
            break;

        case 16:
            SDK_Name = "JELLY_BEAN";
            break;

        case 17:
            SDK_Name = "JELLY_BEAN_MR1";
            break;

        case 18:
            SDK_Name = "JELLY_BEAN_MR2";
            break;
        case 19:
            SDK_Name = "KITKAT";
            break;
        case 20:
            SDK_Name = "KITKAT_WATCH";
            break;
        case 21:
            SDK_Name = "Lollipop";
            break;
        case 22:
            SDK_Name = "Lollipop_MR1";
            break;
        case 10000:
            SDK_Name = "CUR_DEVELOPMENT";
            break;
        }
        return SDK_Name;
    }

    /**
     * Written without a lock, and only after initBatchParams returns, so a JSONException inside
     * initBatchParams still marks the parameters as added.
     */
    private static void setFlagForBatchParam(boolean flag) {
        implicitBatchParamsAdded = flag;

    }
}
