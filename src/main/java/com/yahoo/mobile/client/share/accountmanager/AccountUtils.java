package com.yahoo.mobile.client.share.accountmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.yahoo.mobile.client.android.snoopy.EventParams;
import com.yahoo.mobile.client.android.snoopy.YSNSnoopy;
import com.yahoo.mobile.client.share.account.IAccount;
import com.yahoo.mobile.client.share.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Helpers of the account library: locale parameters, device and app facts, cookie strings,
 * lookups in the Android account manager, and analytics events (through Snoopy).
 * <p>
 * None of these may call AccountManager.getInstance: several run while the AccountManager is
 * being built.
 */
public final class AccountUtils {

    /** The library's own preferences file. */
    private static final String SHARED_PREFS_ID = "com.yahoo.mobile.client.share.account";

    /** Date forms of a cookie's "expires" attribute. */
    private static final String[] COOKIE_DATE_FORMATS = {
            "EEE, dd MMM yyyy HH:mm:ss zzz", "EEE, dd-MMM-yy HH:mm:ss zzz", "EEE, dd-MMM-yyyy HH:mm:ss zzz"};

    private AccountUtils() {
    }

    /**
     * The "intl" (region, e.g. "us") and "lang" (language tag, e.g. "en-US") values the login
     * services take for a locale.
     */
    public static final class IntlLang {
        private final String mIntl;
        private final String mLang;

        private IntlLang(String intl, String lang) {
            mIntl = intl;
            mLang = lang;
        }

        /** A locale without a region counts as "us". */
        public static IntlLang getIntlLang(Locale locale) {
            // Locale("fr", "CA") gives "ca" and "fr-CA". Locale("de") gives "us" and "de-US". An
            // empty locale gives "us" and "en-US".
            String language = Util.isEmpty(locale.getLanguage()) ? "en" : locale.getLanguage();
            String country = Util.isEmpty(locale.getCountry()) ? "us" : locale.getCountry();
            return new IntlLang(country.toLowerCase(Locale.US),
                    language.toLowerCase(Locale.US) + "-" + country.toUpperCase(Locale.US));
        }

        public String getIntl() {
            return mIntl;
        }

        public String getLang() {
            return mLang;
        }
    }

    public static String getSharedPrefsId() {
        return SHARED_PREFS_ID;
    }

    /** The app's version name, or "" when the package can't be read */
    public static String getAppVersion(Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName may be unset in the manifest, and the method never returns null.
            return version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The app's label */
    public static CharSequence getApplicationName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        return context.getPackageManager().getApplicationLabel(info);
    }

    /**
     * The device's Android id, or else an id made once for this install and kept in the library's
     * preferences; never null.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID can be null or empty. The fallback id lasts until the app's data is cleared.
        if (Util.isEmpty(id)) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_ID, Context.MODE_PRIVATE);
            id = prefs.getString("device_id", null);
            if (Util.isEmpty(id)) {
                id = UUID.randomUUID().toString();
                // apply() writes to disk later but updates the in-memory prefs at once, so a
                // second call sees the same id.
                prefs.edit().putString("device_id", id).apply();
            }
        }
        return id;
    }

    /** Manufacturer and model, e.g. "Google Pixel" */
    public static String getDeviceName() {
        String model = Build.MODEL == null ? "" : Build.MODEL;
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        // "Google" and "Pixel" give "Google Pixel". "motorola" and "motorola one" give "motorola
        // one". The check is case-sensitive, and an empty manufacturer returns the model as is.
        return model.startsWith(manufacturer) ? model : (manufacturer + " " + model).trim();
    }

    /** First and last name, else the nickname, else the user name */
    public static String getDisplayName(IAccount account) {
        String first = account.getFirstName();
        String last = account.getLastName();
        if (!Util.isEmpty(first) || !Util.isEmpty(last)) {
            // trim drops the space when only one name is set: "Ann" and null give "Ann".
            return ((Util.isEmpty(first) ? "" : first) + " " + (Util.isEmpty(last) ? "" : last)).trim();
        }
        if (!Util.isEmpty(account.getNickname())) {
            return account.getNickname();
        }
        return account.getUserName();
    }

    /** The query parameters of the uri, the first value of each name */
    public static Map<String, String> getUriQueryParams(Uri uri) {
        Map<String, String> params = new HashMap<String, String>();
        // getQueryParameterNames throws on an opaque uri such as "mailto:x", so such a uri gives
        // an empty map.
        if (uri != null && uri.isHierarchical()) {
            for (String name : uri.getQueryParameterNames()) {
                params.put(name, uri.getQueryParameter(name));
            }
        }
        return params;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static boolean isOnUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Whether the string is a cookie, "name=value" with optional "; attribute" parts, that has not
     * expired.
     */
    public static boolean isValidCookies(String cookie) {
        if (Util.isEmpty(cookie)) {
            return false;
        }
        String[] parts = cookie.split(";");
        int equals = parts[0].indexOf('=');
        // Rejects a first part with no '=' or one that starts with '=', such as "=abc".
        if (equals <= 0 || parts[0].trim().length() == 0) {
            return false;
        }
        Date expires = getExpiry(parts);
        // A cookie with no "expires", or with one that no format parses, counts as valid.
        return expires == null || expires.after(new Date());
    }

    /**
     * Makes a cookie of the given name from a cookie string: its value is the string's first
     * "; " part (e.g. "B=abc" for "B=abc; path=/"), and its path, domain and expiry come from the
     * attributes. A null string gives the value "name=".
     */
    public static Cookie parseCookie(String name, String cookieString) {
        if (cookieString == null) {
            cookieString = name + "=";
        }
        String[] parts = cookieString.split(";");
        // The value is the whole "name=value" pair, not only what follows '='.
        BasicClientCookie cookie = new BasicClientCookie(name, parts[0].trim());
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i].trim();
            int equals = part.indexOf('=');
            // Flag attributes without '=', such as "secure", are skipped. Keys match
            // case-insensitively.
            if (equals > 0) {
                String key = part.substring(0, equals).trim().toLowerCase(Locale.US);
                String value = part.substring(equals + 1).trim();
                if ("path".equals(key)) {
                    cookie.setPath(value);
                } else if ("domain".equals(key)) {
                    cookie.setDomain(value);
                }
            }
        }
        cookie.setExpiryDate(getExpiry(parts));
        return cookie;
    }

    private static Date getExpiry(String[] cookieParts) {
        for (int i = 1; i < cookieParts.length; i++) {
            String part = cookieParts[i].trim();
            if (part.toLowerCase(Locale.US).startsWith("expires=")) {
                String value = part.substring("expires=".length()).trim();
                for (String format : COOKIE_DATE_FORMATS) {
                    try {
                        // A fresh formatter each time, because SimpleDateFormat is not
                        // thread-safe. Locale.US parses English day and month names.
                        return new SimpleDateFormat(format, Locale.US).parse(value);
                    } catch (ParseException e) {
                        // try the next form
                    }
                }
            }
        }
        return null;
    }

    public static long millisToSeconds(long millis) {
        // Truncates: 1999 ms gives 1.
        return millis / 1000;
    }

    /** {k1, v1, k2, v2, ...} */
    public static String[] convertStringMapToArray(Map<String, String> map) {
        // Pairs keep the map's iteration order, and null values are kept in place.
        List<String> array = new ArrayList<String>(map.size() * 2);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            array.add(entry.getKey());
            array.add(entry.getValue());
        }
        return array.toArray(new String[array.size()]);
    }

    /**
     * The Android account of the library's type whose name, yid or user name is the given name,
     * or null.
     */
    public static android.accounts.Account findAccountInAndroidAccountMgr(Context context, String name) {
        return findAccountInAndroidAccountMgr(context, name, name);
    }

    /**
     * The Android account of the library's type named yid or userName, or holding that yid or user
     * name in its data; null when both are empty or nothing matches.
     */
    public static android.accounts.Account findAccountInAndroidAccountMgr(Context context, String yid, String userName) {
        if (Util.isEmpty(yid) && Util.isEmpty(userName)) {
            return null;
        }
        android.accounts.AccountManager androidAccounts = android.accounts.AccountManager.get(context);
        android.accounts.Account[] accounts = androidAccounts.getAccountsByType(Constants.ACCOUNT_TYPE(context));
        if (accounts == null) {
            return null;
        }
        // A name match anywhere wins before any user data is read. The user-data reads are one
        // call per account.
        for (android.accounts.Account account : accounts) {
            if (account.name.equals(yid) || account.name.equals(userName)) {
                return account;
            }
        }
        for (android.accounts.Account account : accounts) {
            // The isEmpty checks keep a null yid or user name from being dereferenced.
            if ((!Util.isEmpty(yid) && yid.equals(androidAccounts.getUserData(account, "yid")))
                    || (!Util.isEmpty(userName) && userName.equals(androidAccounts.getUserData(account, "username")))) {
                return account;
            }
        }
        return null;
    }

    /** Runs the task on the thread pool with its one parameter */
    public static void runAsyncTask(AsyncTask<Object, ?, ?> task, Object param) {
        // The thread-pool executor runs tasks in parallel, instead of queuing them behind other
        // tasks as the default serial executor does.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
    }

    public static void logEvent(String name, boolean userInteraction, EventParams params) {
        logEvent(name, userInteraction, params, 0);
    }

    /**
     * Logs the event through Snoopy; dropped while Snoopy is not started.
     *
     * @param level the Snoopy reason code (which stores get it); 0 picks the default
     */
    public static void logEvent(String name, boolean userInteraction, EventParams params, int level) {
        YSNSnoopy.getInstance().logEvent(name, userInteraction, params, level);
    }

    public static void logScreenView(String name) {
        logScreenView(name, null, 0);
    }

    public static void logScreenView(String name, EventParams params, int level) {
        YSNSnoopy.getInstance().logScreenView(name, true, params, level);
    }
}
