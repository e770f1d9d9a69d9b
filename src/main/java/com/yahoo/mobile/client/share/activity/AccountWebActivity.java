/*
 * Opens account-related web pages in a web view. A static starter puts a numeric reason and a yid
 * into the launch intent, onCreate turns that reason into a request URL, and getLocalizedUrl hands
 * the URL to the base web view activity. The terms and privacy URLs carry only the default
 * QueryParamsMap parameters. The three account pages on the login server also carry mHandoffUrl as
 * .done, aembed=1, and the dot-lang, intl and crumb parameters. The URL and yid are kept in the
 * instance state, so a recreated activity reuses them instead of rebuilding them.
 */
package com.yahoo.mobile.client.share.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.account.model.QueryParamsMap;

/**
 * <p>This activity is used to make account related mobile web requests.</p>
 */
public class AccountWebActivity extends BaseWebViewActivity {

    /**
     * Address the web view loads; it stays null when the reason code in the intent matches no case
     * in onCreate.
     */
    protected String mRequestUrl;

    /**
     * Account the page is for; it is passed to addTCrumbParam and may be null, as the starters
     * allow.
     */
    protected String mYid;

    /**
     * Instance-state keys; onSaveInstanceState and restoreFromSavedState must use the same pair.
     */
    private final static String KEY_REQUEST_URL = "requestUrl";
    private final static String KEY_YID = "yid";

    /**
     * Start this activity with Terms Of Service web page.
     * @param yid The yid pertinent to the terms.  Can be null.
     */
    public static void startActivityForTerms(Context context, String yid) {
        startActivity(context, 1, yid);
    }

    /**
     * Start this activity with the Privacy Policy web page.
     * @param yid The yid pertinent to the privacy.  Can be null.
     */
    public static void startActivityForPrivacy(Context context, String yid) {
        startActivity(context, 2, yid);
    }

    /**
     * The reason code put here is read back in onCreate: 1 selects the terms URL and 2 the privacy
     * URL.
     */
    private static void startActivity(Context context, int why, String yid) {
        Intent intent = new Intent(context, AccountWebActivity.class);
        intent.putExtra("account_web_activity_reason", why);
        intent.putExtra("yid", yid);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedState) {
        // Saved state takes priority over the intent, so a recreated activity keeps the URL it
        // built first instead of building it again.
        if (savedState != null) {
            restoreFromSavedState(savedState);
        } else {
            mYid = getIntent().getStringExtra("yid");

            // A missing extra yields 0, which, like any code outside 1 to 5, matches no case and
            // leaves mRequestUrl null.
            final int why = getIntent().getIntExtra("account_web_activity_reason", 0);
            switch (why) {
                case 1: mRequestUrl = getTermsUrl(); break;
                case 2: mRequestUrl = getPrivacyUrl(); break;
                case 4: mRequestUrl = getAccountPersonalInfoUrl(); break;
                case 3: mRequestUrl = getAccountSecurityUrl(); break;
                case 5: mRequestUrl = getRecentActivityUrl(); break;
            }
        }
        // Both fields already hold their values by the time the base class's onCreate runs.
        super.onCreate(savedState);
    }

    private void restoreFromSavedState(Bundle savedState) {
        mRequestUrl = savedState.getString(KEY_REQUEST_URL);
        mYid = savedState.getString(KEY_YID);
    }

    @Override
    protected void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);

        outBundle.putString(KEY_REQUEST_URL, mRequestUrl);
        outBundle.putString(KEY_YID, mYid);
    }

    private String getTermsUrl() {
        Uri.Builder mBuilder = new Uri.Builder();
        mBuilder.scheme("https");
        mBuilder.authority("legalredirect.yahoo.com");
        mBuilder.encodedPath("utos");
        // Unlike the account pages, terms and privacy get only what QueryParamsMap adds for the
        // account manager, with no .done, aembed or crumb.
        AccountManager accountManager = (AccountManager) AccountManager.getInstance(getApplicationContext());
        QueryParamsMap queryParams = new QueryParamsMap(accountManager);
        queryParams.addToBuilder(mBuilder);
        return mBuilder.toString();
    }

    private String getPrivacyUrl() {
        Uri.Builder mBuilder = new Uri.Builder();
        mBuilder.scheme("https");
        mBuilder.authority("legalredirect.yahoo.com");
        mBuilder.encodedPath("privacy");
        AccountManager accountManager = (AccountManager) AccountManager.getInstance(getApplicationContext());
        QueryParamsMap queryParams = new QueryParamsMap(accountManager);
        queryParams.addToBuilder(mBuilder);
        return mBuilder.toString();
    }

    private String getAccountPersonalInfoUrl() {
        // The host is the login server setting; appendEncodedPath keeps the slash in
        // account/personalinfo as a path separator instead of escaping it.
        String loginServer = AccountManager.LOGIN_SERVER(getApplicationContext());
        final Uri.Builder builder = new Uri.Builder()
            .scheme("https")
            .authority(loginServer)
            .appendEncodedPath("account/personalinfo");
        appendQueryParams(builder);
        return builder.toString();
    }

    private String getAccountSecurityUrl() {
        String loginServer = AccountManager.LOGIN_SERVER(getApplicationContext());
        final Uri.Builder builder = new Uri.Builder()
            .scheme("https")
            .authority(loginServer)
            .appendEncodedPath("account/security");
        appendQueryParams(builder);
        return builder.toString();
    }

    private String getRecentActivityUrl() {
        String loginServer = AccountManager.LOGIN_SERVER(getApplicationContext());
        final Uri.Builder builder = new Uri.Builder()
            .scheme("https")
            .authority(loginServer)
            .appendEncodedPath("account/activity");
        appendQueryParams(builder);
        return builder.toString();
    }

    /**
     * Shared by the three login server pages, which differ only in their path. It adds mHandoffUrl
     * as .done and aembed=1, plus the parameters from addDotLangParam, addIntlParam and
     * addTCrumbParam for mYid, then writes them all onto the builder.
     */
    private void appendQueryParams(Uri.Builder builder) {
        final AccountManager accountManager = (AccountManager) AccountManager.getInstance(getApplicationContext());
        final QueryParamsMap queryParams = new QueryParamsMap(accountManager);
        queryParams.put(".done", mHandoffUrl);
        queryParams.addDotLangParam();
        queryParams.addIntlParam();
        queryParams.put("aembed", "1");
        queryParams.addTCrumbParam(mYid);
        queryParams.addToBuilder(builder);
    }

    @Override
    protected boolean shouldLoadUrlInWebView() {
        // Always true, so every page this activity builds is shown in the web view.
        return true;
    }

    @Override
    protected String getLocalizedUrl() {
        // The URL built in onCreate or restored from saved state; null when the reason was
        // unknown.
        return mRequestUrl;
    }
}
