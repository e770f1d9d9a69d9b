/*
 * Builds per-app keys for data stored on the system account and reads two values from string
 * resources. The keys are static, non-final fields that stay null until init runs, so init must be
 * called with a Context before any key is read; each later call overwrites them with names derived
 * from that context's package.
 */
package com.yahoo.mobile.client.share.accountmanager;

import android.content.Context;

import com.yahoo.mobile.client.android.libs.account.R;

public class Constants {

    /**
     * Resource ids, not values; ACCOUNT_TYPE and YAHOO_APPS_RECEIVER_PERMISSION resolve them
     * against the given Context on every call.
     */
    private static final int ID_ACCOUNT_TYPE = R.string.ACCOUNT_TYPE_FOR_AUTHENTICATOR;
    private static final int ID_YAHOO_APPS_RECEIVER_PERMISSION = R.string.AMONG_YAHOO_APP_PERMISSION;

    /*****************************************************************************************
     * Data keys, to be stored in account object
     *****************************************************************************************/

    /**
     * <p>
     * Key for storing the supported app ids in system account
     * </p>
     */
    public static String KEY_VALID_APP_IDS;

    /**
     * v2_<packageName>_yc
     */
    public static String KEY_Y_COOKIE;

    /**
     * v2_<packageName>_tc
     */
    public static String KEY_T_COOKIE;

    /**
     * v2_<packageName>_tce
     *
     */
    public static String KEY_T_COOKIE_EXPIRE;

    /**
     * v2_<packageName>_sslc
     *
     */
    public static String KEY_SSL_COOKIE;

    /**
     * v2_<packageName>_ac
     */
    public static String KEY_ALL_COOKIES;

    /**
     * v2_<packageName>_tcr temporary crumb
     */
    public static String KEY_TCRUMB;

    /**
     * v2_<packageName>_cr crumb
     */
    public static String KEY_CRUMB;

    /**
     * v2_<packageName>_scr safe crumb
     */
    public static String KEY_SCRUMB;

    /**
     * v2_<packageName>_enabled
     */
    public static String KEY_IS_ACCOUNT_ENABLED;

    /**
     * v2_<packageName>_acpr
     */
    public static String KEY_ACCOUNTS_PROTECTED;

    /**
     * v2_<packageName>_acde
     */
    public static String KEY_ACCOUNTS_PROTECTED_USE_DEFAULT;

    /**
     * v2_<packageName>_appr
     */
    public static String KEY_APP_PROTECTED;





    /*****************************************************************************************
     * Global Constants
     *****************************************************************************************/
    public static final Character TOK_SEPARATOR = ';';
    /**
     * Each key is a prefix, the package name and a suffix, so different packages get different
     * keys; e.g. package com.example.app gives v2_com.example.app_yc for KEY_Y_COOKIE.
     */
    public static final void init(Context context) {
        String packageName = context.getPackageName();
        // Unlike the other keys, no underscore follows v2 here: com.example.app gives
        // v2com.example.app_appids.
        KEY_VALID_APP_IDS = "v2" + packageName + "_appids";
        KEY_Y_COOKIE = "v2_" + packageName + "_yc";
        KEY_T_COOKIE = "v2_" + packageName + "_tc";
        KEY_T_COOKIE_EXPIRE = "v2_" + packageName + "_tce";
        KEY_SSL_COOKIE = "v2_" + packageName + "_sslc";
        KEY_ALL_COOKIES = "v2_" + packageName + "_ac";
        KEY_TCRUMB = "v2_" + packageName + "_tcr";
        KEY_CRUMB = "v2_" + packageName + "_cr";
        KEY_SCRUMB = "v2_" + packageName + "_scr";
        KEY_IS_ACCOUNT_ENABLED = "v2_" + packageName + "_enabled";
        KEY_ACCOUNTS_PROTECTED = "v2_" + packageName + "_acpr";
        KEY_ACCOUNTS_PROTECTED_USE_DEFAULT = "v2_" + packageName + "_acde";
        KEY_APP_PROTECTED = "v2_" + packageName + "_appr";

    }

    /**
     * Reads the string on each call, so the result follows the resources of the passed Context.
     */
    public static String ACCOUNT_TYPE(Context pContext) {
        return pContext.getString(ID_ACCOUNT_TYPE);
    }

    public static String YAHOO_APPS_RECEIVER_PERMISSION(Context pContext) {
        return pContext.getString(ID_YAHOO_APPS_RECEIVER_PERMISSION);
    }
}
