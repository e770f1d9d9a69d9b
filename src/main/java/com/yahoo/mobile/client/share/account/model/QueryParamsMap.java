package com.yahoo.mobile.client.share.account.model;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.yahoo.mobile.client.android.libs.account.R;
import com.yahoo.mobile.client.android.snoopy.YSNSnoopy;
import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.account.util.UIUtils;
import com.yahoo.mobile.client.share.accountmanager.AccountUtils;
import com.yahoo.mobile.client.share.util.Util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/**
 * A map to hold query parameters with some convenience functions
 */
public class QueryParamsMap extends HashMap<String, String> {
    private AccountUtils.IntlLang mIntlLang;
    private Locale mLocale;

    private final AccountManager mAccountManager;

    public QueryParamsMap(AccountManager accountManager) {
        mAccountManager = accountManager;
    }

    /**
     * Add query parameters to the map
     *
     * @param paramArray An array of String parameters, with each element in the array
     *                   representing a URL parameter, formatted as "ParameterName:ParameterValue"
     */
    public void addParamsFromStringArray(String[] paramArray) {
        for (String param : paramArray) {
            String[] kv = param.split(":");

            if (kv.length == 2) {
                put(kv[0].trim(), kv[1].trim());
            }
        }
    }

    /**
     * Add parameters from debug shared preference
     *
     * @param context The context to load shared preference from
     */
    public void addParamsFromSharedPreferences(Context context) {
        Set<String> signInSignUpParams = PreferenceManager.getDefaultSharedPreferences(context)
                .getStringSet(context.getString(R.string.YAHOO_ACCOUNT_SIGN_IN_SIGN_UP_PARAMS_DEBUG), null);

        // Nothing is added when the preference is missing.
        if (!Util.isEmpty(signInSignUpParams)) {
            String[] tempParams = new String[signInSignUpParams.size()];
            int i = 0;
            for (String param : signInSignUpParams) {
                tempParams[i++] = param;
            }
            addParamsFromStringArray(tempParams);
        }
    }

    /**
     * A list of parameters that will always need to be added
     */
    protected void addMandatoryParams() {
        // Runs on every addToBuilder and overwrites keys of the same name, so values put earlier
        // cannot change these parameters.
        put("ywa_id", YSNSnoopy.getInstance().getApplicationProjectId()); //application project ID
        put("appsrc", mAccountManager.getAppSrc());
        put("appsrcv", mAccountManager.getAppVer());
        put("src", mAccountManager.getSrc());
        put("srcv", mAccountManager.getSrcVer());
        put(".asdk_embedded", "1");

        put("intl", getIntlLang().getIntl());
        put("lang", getIntlLang().getLang());
        // lang, .lang and locale all carry the same language value.
        put(".lang", getIntlLang().getLang());
        put("locale", getIntlLang().getLang());

        // push notification events related params
        put("appid", mAccountManager.getApplicationContext().getPackageName());
        put("push", String.valueOf(UIUtils.getNotificationEnableStatus(mAccountManager.getApplicationContext())));
    }

    /** Adds ".lang", the language tag of the locale (e.g. "en-US") */
    public void addDotLangParam() {
        put(".lang", getIntlLang().getLang());
    }

    /** Adds ".intl", the region of the locale (e.g. "us") */
    public void addIntlParam() {
        put(".intl", getIntlLang().getIntl());
    }

    public void addCountryCodeParam() {
        String lCountry = getLocale().getCountry();

        // Locale.getCountry returns "" when the locale has no region.
        if (Util.isEmpty(lCountry)) { //fall back to US
            lCountry = "us";
        }

        // For example, "us" becomes "US", giving ".cc" = "1". A region the phone library does not
        // know yields "0".
        String cc = String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(lCountry.toUpperCase()));
        put(".cc", cc);
    }

    public void addCrumbParam(String accountYID) {
        String userCrumb = mAccountManager.getAccountSynchronized(accountYID).getCrumb();
        if (userCrumb == null) {
            // An absent crumb still sends an empty "crumb" parameter.
            userCrumb = "";
        }

        put("crumb", userCrumb);
    }

    public void addTCrumbParam(String accountYID) {
        String userTCrumb = mAccountManager.getAccountSynchronized(accountYID).getTcrumb();
        if (userTCrumb == null) {
            userTCrumb = "";
        }

        put("tcrumb", userTCrumb);
    }

    /**
     * Add the per-request query parameters to the uri builder, with the keys sorted
     *
     * @param builder The uri builder to commit the query parameters
     */
    public void addToBuilder(Uri.Builder builder) {

        // Mandatory params are added last, after any caller or preference values.
        addMandatoryParams();

        //sort params alphabetically by key
        String[] keys = keySet().toArray(new String[0]);
        // Keys beginning with "." sort before letters, so ".asdk_embedded" comes before "appid".
        Arrays.sort(keys);
        for (String key : keys) {
            builder.appendQueryParameter(key, get(key));
        }
    }

    private AccountUtils.IntlLang getIntlLang() {
        if (mIntlLang == null) {
            // Cached on first use, so later locale changes do not affect this instance.
            mIntlLang = AccountUtils.IntlLang.getIntlLang(getLocale());
        }
        return mIntlLang;
    }

    private Locale getLocale() {
        if (mLocale == null) {
            // Captured once; a default locale changed afterwards is not seen by this map.
            mLocale = Locale.getDefault();
        }
        return mLocale;
    }
}
