/*
 * Activity that shows the web sign-in page and manages how the user leaves it. onCreate takes its
 * settings from the saved bundle or from the launch intent, using the same keys
 * onSaveInstanceState writes. getLocalizedUrl builds the page URL from the sign-in URI plus query
 * parameters. handleVolleyError follows 301/302 redirects by reloading the new location. Back
 * navigation chooses between the SSO picker, a cancel-confirmation dialog, or finishing while
 * notifying the login listener. When launched to fetch a scrumb, results and failures are reported
 * to the static listener through finish(int) and the post-based callbacks.
 */
package com.yahoo.mobile.client.share.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;

import com.android.volley.VolleyError;
import com.yahoo.mobile.client.android.libs.account.R;
import com.yahoo.mobile.client.android.snoopy.EventParams;
import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.account.IAccountFetchScrumbListener;
import com.yahoo.mobile.client.share.account.model.QueryParamsMap;
import com.yahoo.mobile.client.share.accountmanager.AccountUtils;
import com.yahoo.mobile.client.share.accountmanager.CustomDialogHelper;
import com.yahoo.mobile.client.share.util.Util;

import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SignInWebActivity extends BaseWebViewActivity {

    private String mSignInUri;
    private String mSignInMethod;
    private String mYid;
    private boolean mLaunchedForFetchScrumb = false;
    /**
     * Static, so it is shared by every instance; the failure and success callbacks skip it when it
     * is null.
     */
    private static IAccountFetchScrumbListener mCallBackScrumbListener;
    private boolean mWasLaunchedFromSSO;
    private boolean mNoRedirect;
    private AccountManager mAccountManager;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A saved bundle takes precedence over the intent, so values changed while running, such
        // as mSignInUri after a redirect, survive recreation.
        if (savedInstanceState != null) {
            // use data from the bundle
            mSignInUri = savedInstanceState.getString("signin_uri");
            mSignInMethod = savedInstanceState.getString("signin_method");
            mYid = savedInstanceState.getString("account_yid");
            mLaunchedForFetchScrumb = savedInstanceState.getBoolean("fetch_scrumb", false);
            mWasLaunchedFromSSO = savedInstanceState.getBoolean("launched_by_sso", false);
            mLaunchFromSetting = savedInstanceState.getBoolean("account_launch_from_setting", false);
            mNoRedirect = savedInstanceState.getBoolean("no_redirect", false);

        } else {
            // use data from the intent
            mSignInUri = getIntent().getStringExtra("signin_uri");
            mSignInMethod = getIntent().getStringExtra("signin_method");
            mYid = getIntent().getStringExtra("account_yid");
            mLaunchedForFetchScrumb = getIntent().getBooleanExtra("fetch_scrumb", false);
            mWasLaunchedFromSSO = getIntent().getBooleanExtra("launched_by_sso", false);
            mLaunchFromSetting = getIntent().getBooleanExtra("account_launch_from_setting", false);
            mNoRedirect = getIntent().getBooleanExtra("no_redirect", false);
        }
        mAccountManager = (AccountManager) AccountManager.getInstance(this);
        // Every field, including mAccountManager used by getLocalizedUrl, is set before
        // super.onCreate runs.
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onStart() {
        super.onStart();
        AccountUtils.logScreenView("asdk_web_signin_screen");
    }

    private void finishFromSignInPage(int pFromWhere) {
        // Notify the login listener of the failure when there are no accounts
        AccountManager accountManager = (AccountManager) AccountManager.getInstance(getApplicationContext());

        // The login listener is told of failure only when the device has no accounts at all;
        // otherwise the activity just finishes.
        if (accountManager.getAllAccounts() == null) {

            if (shouldNotifiyListener()) {
                // pFromWhere passes through to finish(int), which reports a scrumb failure only
                // for codes 1 and 2.
                finish(pFromWhere);
                accountManager.getLoginListener().onLoginFailure(0, null);
                accountManager.resetLoginListener();
            } else {
                finish(pFromWhere);
            }
        } else {
            finish(pFromWhere);
        }

    }

    @Override
    public void onBackPressed() {
        String currentUrl = mWeb.getUrl();
        // With no page loaded yet, back simply leaves: code 2 reports "Operation Cancelled" to the
        // scrumb listener, code 4 reports nothing.
        if (Util.isEmpty(currentUrl)) {
            finishFromSignInPage(mLaunchedForFetchScrumb ? 2 : 4);
        }
        else if(!processSlccIfCached()) {

            // An empty sign-in URI, or any page under it, counts as the sign-in page itself; other
            // pages (signup, recovery, third-party login) get the confirmation dialog instead.
            if (Util.isEmpty(mSignInUri) || currentUrl.startsWith(mSignInUri)) {
                // web signin
                trackCancelEvent();

                boolean goToSSO = false;
                // Falls back to the SSO account picker only for a plain sign-in that was not
                // started from settings, scrumb fetch or a specific yid, was asked to notify the
                // listener, and has existing accounts to offer.
                if (!mLaunchFromSetting && !mLaunchedForFetchScrumb &&
                        Util.isEmpty(mYid) && getIntent().getBooleanExtra("notify_listener", false) ) {

                    if ((mAccountManager.getAllAccounts() != null)) {
                        goToSSO = true;
                    }
                }

                // Returning to SSO is always chosen when this screen was opened from SSO.
                goToSSO |= mWasLaunchedFromSSO;

                if (goToSSO) {
                    Intent intent = new Intent(this, SSOActivity.class);
                    intent.putExtra("notify_listener", true);
                    // Code 4 finishes without any scrumb callback; the SSO activity is now
                    // responsible for notifying the listener.
                    startActivityForResult(intent, 921);
                    finish(4);
                } else {
                    if (shouldNotifiyListener()) {
                        mAccountManager.getLoginListener().onLoginFailure(0, null);
                        mAccountManager.resetLoginListener();
                    }
                    if (mLaunchedForFetchScrumb) {
                        // A scrumb fetch cancelled from the sign-in page reports error 5 through
                        // finish(2).
                        finish(2);
                    } else {
                        super.onBackPressed();
                    }
                }
            } else {
                // inside signin web page but with exceptional URLs
                displayCancelAlert();
            }
        }
    }

    protected void displayCancelAlert() {
        final Dialog customDialog = new Dialog(SignInWebActivity.this);
        CustomDialogHelper.generateTwoButtonDialog(customDialog,
                getCancelWarningMessage(),
                getString(R.string.no),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customDialog.dismiss();
                    }
                },
                getString(R.string.yes),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customDialog.dismiss();
                        trackCancelEvent(mWeb.getUrl());
                        navigateToLandingPage();
                    }
                }
        );
        customDialog.show();
    }

    @Override
    protected boolean shouldFollowRedirectAccountStringRequest() {
        // Paired with handleVolleyError below, which handles 301 and 302 responses itself.
        return false;
    }

    @Override
    protected void handleVolleyError(VolleyError error, String url) {
        //if this url is a 302 or 301, then replace curUri with this url
        if (error != null &&
                error.networkResponse != null &&
                (error.networkResponse.statusCode == HttpURLConnection.HTTP_MOVED_PERM || error.networkResponse.statusCode == HttpURLConnection.HTTP_MOVED_TEMP)) {
            String redirectURLString = error.networkResponse.headers.get("location");
            Uri redirectURL = Uri.parse(redirectURLString);
            // An absolute Location replaces the sign-in URI outright.
            if (redirectURL.isAbsolute()) {
                //this is a full absolute redirect
                mSignInUri = redirectURLString;
            } else {
                //redirect is just on the path, so grab the authority from our current request url
                Uri requestURL = Uri.parse(url);
                // A relative Location keeps its path and query and takes scheme and authority from
                // the request URL, so "/p?x=1" from an https request becomes https on the same
                // host with that path.
                mSignInUri = redirectURL.buildUpon().authority(requestURL.getAuthority()).scheme(requestURL.getScheme()).toString();
            }
            // The resolved address is kept in mSignInUri, so later reloads and saved state use the
            // redirect target.
            loadUrl(mSignInUri);
        } else {
            super.handleVolleyError(error, url);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mLaunchedForFetchScrumb) {
            Set<String> allAccount = AccountManager.getInstance(getApplicationContext()).getAllAccountsName();
            // During a scrumb fetch, if the target account has left the device (or no accounts
            // remain), finish(1) reports error 2, "Account Removed from device".
            if (allAccount == null ||
                    !allAccount.contains(mYid)) {
                finish(1);
            }
        }
    }

    @Override
    protected void navigateToLandingPage() {
        // Resets to the default login URL before the base navigation, discarding any redirect
        // target stored earlier.
        mSignInUri = AccountManager.getLoginUrl(getApplicationContext());
        super.navigateToLandingPage();
    }

    @Override
    protected String getLocalizedUrl() {
        if (Util.isEmpty(mSignInUri)) {
            // With no sign-in URI, the handoff URL is loaded directly.
            return getHandoffUrl();
        }
        Locale lCurrentLocale = Locale.getDefault();
        AccountUtils.IntlLang lIntlLang = AccountUtils.IntlLang.getIntlLang(lCurrentLocale);

        Uri uri = Uri.parse(mSignInUri);
        Uri.Builder urlBuilder = uri.buildUpon();

        QueryParamsMap queryParams = new QueryParamsMap(mAccountManager);

        //append signin and signup html params
        queryParams.addParamsFromStringArray(getResources().getStringArray(R.array.YAHOO_ACCOUNT_SIGN_IN_SIGN_UP_PARAMS));

        //append any saved shared preferences
        queryParams.addParamsFromSharedPreferences(getApplicationContext());

        // The handoff URL is sent as the .done target; aembed=1 is always added.
        queryParams.put(".done", getHandoffUrl());

        queryParams.put("aembed", "1");
        if (!Util.isEmpty(mYid)) {
            // Prefills the login field when a specific account is being signed in again.
            queryParams.put("login", mYid);
        }

        //add custom partner ID
        String partnerID = getString(R.string.ACCOUNT_SIGNIN_PARTNER);
        // .partner is added only when the partner string resource is non-empty.
        if (!Util.isEmpty(partnerID)) {
            queryParams.put(".partner", partnerID);
        }

        //if we were asked to not redirect back to Yahoo
        if (mNoRedirect) {
            queryParams.put("nr", "1");
        }
        queryParams.addToBuilder(urlBuilder);

        return urlBuilder.toString();
    }

    @Override
    protected String getCancelWarningMessage() {
        // An empty string is returned when the web view has no URL.
        String ret = "";
        String currentUrl = mWeb.getUrl();
        if (!Util.isEmpty(currentUrl)) {
            ret = getString(R.string.account_back_to_sign_in_warning);
        }

        return ret;
    }

    /**
     * track the cancel event
     */
    @Override
    protected void trackCancelEvent() {
        EventParams eventParams = new EventParams();
        eventParams.addToStore("a_method", "cancel_signin");
        AccountUtils.logEvent("asdk_cancel", true, eventParams, 3);
    }

    /**
     * track the cancel event
     * @param url which page to cancel
     */
    protected void trackCancelEvent(String url) {
        // Prefixes are tested in order and the first match wins; a URL matching none logs no
        // event.
        if(!Util.isEmpty(url)) {
            String page = null;
            // check to see which page a_method...
            if(url.startsWith(getString(R.string.ACCOUNT_SECOND_LC_CORE_LINK))) {
                page = "2lc";
            } else if(url.startsWith(getString(R.string.ACCOUNT_SIGNUP_CORE_URL))) {
                page = "signup";
            } else if(url.startsWith(getString(R.string.ACCOUNT_RECOVERY_CORE_URL))) {
                page = "recovery";
            } else if(url.startsWith(getString(R.string.ACCOUNT_FACEBOOK_SIGNIN_CORE_URL)) ||
                    url.startsWith(getString(R.string.ACCOUNT_3PA_URL_1).substring(0, 41))) {
                page = "fb";
            } else if(url.startsWith(getString(R.string.ACCOUNT_GOOGLE_SIGNIN_CORE_URL))) {
                page = "google";
            }

            if(page != null) {
                EventParams eventParams = new EventParams();
                eventParams.addToStore("a_method", "cancel_" + page);
                AccountUtils.logEvent("asdk_cancel", true, eventParams, 3);
            }
        }
    }

    @Override
    protected void onDonePageWithoutSlcc(WebView view, Map<String, String> params) {

        // After the error, the sign-in page is reloaded so the user can try again.
        showAlert(getString(R.string.account_token_handoff_error));
        view.loadUrl(getLocalizedUrl());

    }


    @Override
    protected String getYwaMethod() {
        return "signin_handoff_web";
    }

    @Override
    protected void onFetchScrumb() {
        // Reads the scrumb stored on the target account; an empty value is reported as error 6
        // rather than success.
        String scrumb = AccountManager.getInstance(this).getAccountSynchronized(mYid).getScrumb();
        if (Util.isEmpty(scrumb)) {
            makeFailureCallback(6, "App is not configured for requesting scrumb");
        } else {
            makeSuccessCallback(scrumb);
        }
    }

    private void finish(int pFromWhere) {

        if (mCallBackScrumbListener != null) {
            // Only codes 1 and 2 produce a failure callback; other codes, such as 4, just finish.
            switch (pFromWhere) {
                case 1:
                    makeFailureCallback(2, "Account Removed from device");
                    break;
                case 2:
                    makeFailureCallback(5, "Operation Cancelled");
                    break;
            }
        }
        finish();
    }

    private void makeFailureCallback(final int errorCode, final String errorMsg) {
        // The Handler is tied to the calling thread's looper, so the callback runs after the
        // current call returns, e.g. after finish() has been called.
        Handler handler = new Handler();

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is re-checked when the posted task runs, so a listener cleared in
                // the meantime is skipped.
                if (mCallBackScrumbListener != null) {
                    mCallBackScrumbListener.onFailure(errorCode, errorMsg);
                }
            }
        });
    }

    private void makeSuccessCallback(final String scrumb) {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallBackScrumbListener != null) {
                    mCallBackScrumbListener.onSuccess(scrumb);
                }
            }
        });
    }

    @Override
    protected void showNetworkUnavailableAlert() {
        showAlert(getString(R.string.account_no_internet_connection), getString(R.string.account_ok), false, new AlertListener() {
            @Override
            public void onAlertDialogDismissed(AlertListener.Action actionTaken) {
                // Dismissing the alert leaves through code 4, which notifies the login listener
                // only when no accounts exist and sends no scrumb callback.
                finishFromSignInPage(4);
            }
        });
    }

    @Override
    protected void gotoAndroidSettingsForAirplaneMode() {
        gotoAndroidSettingsForAirplaneMode(new AlertListener() {
            @Override
            public void onAlertDialogDismissed(AlertListener.Action actionTaken) {
                finishFromSignInPage(4);
            }
        });
    }

    @Override
    protected boolean shouldEnableAsdkJSBridge() {
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onCreate; a key missing on either side would lose
        // that value on recreation.
        outState.putString("signin_uri", mSignInUri);
        outState.putString("signin_method", mSignInMethod);
        outState.putString("account_yid", mYid);
        outState.putBoolean("fetch_scrumb", mLaunchedForFetchScrumb);
        outState.putBoolean("launched_by_sso", mWasLaunchedFromSSO);
        outState.putBoolean("account_launch_from_setting", mLaunchFromSetting);
        outState.putBoolean("no_redirect", mNoRedirect);
        super.onSaveInstanceState(outState);
    }

}
