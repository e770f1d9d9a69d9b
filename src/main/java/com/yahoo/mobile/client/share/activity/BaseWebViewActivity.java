package com.yahoo.mobile.client.share.activity;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.yahoo.mobile.client.android.libs.account.R;
import com.yahoo.mobile.client.android.snoopy.EventParams;
import com.yahoo.mobile.client.share.account.AccountBroadcasts;
import com.yahoo.mobile.client.share.account.AccountLoginHelper;
import com.yahoo.mobile.client.share.account.IAccountLoginListener;
import com.yahoo.mobile.client.share.accountmanager.AccountErrors;
import com.yahoo.mobile.client.share.accountmanager.AccountNetworkUtil;
import com.yahoo.mobile.client.share.accountmanager.AccountStringRequest;
import com.yahoo.mobile.client.share.accountmanager.AccountUtils;
import com.yahoo.mobile.client.share.accountmanager.AccountVolleyAPI;
import com.yahoo.mobile.client.share.accountmanager.Constants;
import com.yahoo.mobile.client.share.accountmanager.CustomDialogHelper;
import com.yahoo.mobile.client.share.network.DefaultNetworkApi;
import com.yahoo.mobile.client.share.util.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the screens that show a login-service web page. The page is loaded in the WebView, or
 * fetched first (keeping redirects in hand) and handed to it. When the page leads to the handoff
 * address, the screen takes over: an SLCC (in the address, or given earlier by the page through
 * the "ASDK" script bridge) is exchanged for the account's credentials; otherwise an "action"
 * parameter, a scrumb request or the plain end of the page is passed to the subclass.
 */
public abstract class BaseWebViewActivity extends BaseLoginActivity {

    private static final String TAG = "BaseWebViewActivity";

    /** Where the login pages send the browser when they are done (the ".done" parameter) */
    private static final String HANDOFF_URL = "https://login.yahoo.com/account/handoff";

    /** The choice that closed an alert */
    public interface AlertListener {
        enum Action {
            BUTTON, CANCEL
        }

        void onAlertDialogDismissed(Action actionTaken);
    }

    protected String mHandoffUrl = getHandoffUrl();
    protected WebView mWeb;
    /** How many times the page was loaded again after an error */
    protected int mRetryCount;

    /** An SLCC the page handed over before reaching the handoff address */
    private String mCachedSlcc;
    private SlccLoginTask mSlccLoginTask;

    public static String getHandoffUrl() {
        return HANDOFF_URL;
    }

    /** The address of the page this screen shows */
    protected abstract String getLocalizedUrl();

    /** Whether the WebView loads the page itself; otherwise it is fetched first */
    protected boolean shouldLoadUrlInWebView() {
        return false;
    }

    /** Whether the page may hand over an SLCC through the script bridge */
    protected boolean shouldEnableAsdkJSBridge() {
        return false;
    }

    /** Whether the fetch of the page follows redirects */
    protected boolean shouldFollowRedirectAccountStringRequest() {
        return true;
    }

    @Override
    protected void setActivityContentView() {
        setContentView(R.layout.account_webview);
    }

    @Override
    protected void initializeFields() {
    }

    @Override
    protected void initializeLayout() {
        mWeb = (WebView) findViewById(R.id.account_webview);
        mWeb.getSettings().setJavaScriptEnabled(true);
        mWeb.setWebViewClient(new HandoffWebViewClient());
        if (shouldEnableAsdkJSBridge()) {
            mWeb.addJavascriptInterface(new AsdkBridge(), "ASDK");
        }
        String yid = Util.isEmpty(mYid) ? getIntent().getStringExtra("yid") : mYid;
        mAccountManager.setCookiesInCookieManagerForYid(yid, CookieManager.getInstance());
        navigateToLandingPage();
    }

    /** Loads the screen's page from the start */
    protected void navigateToLandingPage() {
        loadUrl(getLocalizedUrl());
    }

    protected void loadUrl(final String url) {
        if (!AccountUtils.isNetworkAvailable(this)) {
            if (isInAirplaneMode()) {
                gotoAndroidSettingsForAirplaneMode();
            } else {
                showNetworkUnavailableAlert();
            }
            return;
        }
        if (shouldLoadUrlInWebView()) {
            mWeb.loadUrl(url);
            return;
        }
        AccountStringRequest request = new AccountStringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String page) {
                        mWeb.loadDataWithBaseURL(url, page, "text/html", "UTF-8", url);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handleVolleyError(error, url);
                    }
                }) {
            @Override
            public HashMap<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Cookie", mAccountManager.getBCookieFCookieFSCookie());
                return headers;
            }
        };
        request.setFollowRedirects(shouldFollowRedirectAccountStringRequest());
        AccountVolleyAPI.getInstance(this).addToRequestQueue(request, TAG);
    }

    /**
     * A failed fetch: without a network the user is told so (or sent to turn airplane mode off);
     * a connection that fails while a network is up is probed for a captive portal.
     */
    protected void handleVolleyError(VolleyError error, String url) {
        int status = error != null && error.networkResponse != null ? error.networkResponse.statusCode : -1;
        logNetworkError(status);
        if (!AccountUtils.isNetworkAvailable(this)) {
            if (isInAirplaneMode()) {
                gotoAndroidSettingsForAirplaneMode();
            } else {
                showNetworkUnavailableAlert();
            }
        } else if (error instanceof NoConnectionError || error instanceof TimeoutError) {
            AccountNetworkUtil.getInstance().checkForWalledGarden(new AccountNetworkUtil.TaskCallback() {
                @Override
                public void onCompleted(AccountNetworkUtil.TaskResponse taskResponse) {
                    showRetryAlert(getString(taskResponse == AccountNetworkUtil.TaskResponse.WALLED_GARDEN
                            ? R.string.account_network_authentication_required : R.string.account_network_unreachable));
                }
            });
        } else {
            showRetryAlert(getString(R.string.account_generic_error));
        }
    }

    private void showRetryAlert(String message) {
        showAlert(message, getString(R.string.account_ok), true, new AlertListener() {
            @Override
            public void onAlertDialogDismissed(AlertListener.Action actionTaken) {
                mRetryCount++;
                navigateToLandingPage();
            }
        });
    }

    private boolean isInAirplaneMode() {
        return new DefaultNetworkApi(this).isInAirplaneMode(this);
    }

    /**
     * Handles an address the page leads to.
     *
     * @return true when it was the handoff address, which is not loaded
     */
    protected boolean handleUrl(WebView view, String url) {
        if (url == null || !url.startsWith(getHandoffUrl())) {
            return false;
        }
        Map<String, String> params = AccountUtils.getUriQueryParams(Uri.parse(url));
        String slcc = params.get("slcc");
        if (!Util.isEmpty(slcc)) {
            mCachedSlcc = null;
            startSlccLogin(slcc);
        } else if (processSlccIfCached()) {
            // signing in with the SLCC the page handed over earlier
        } else if (params.containsKey("action")) {
            onDoneWithAction(params.get("action"), params);
        } else if (getIntent().getBooleanExtra("fetch_scrumb", false)) {
            onFetchScrumb();
        } else {
            onDonePageWithoutSlcc(view, params);
        }
        return true;
    }

    /**
     * Signs in with the SLCC the page handed over earlier, if any.
     *
     * @return true when there was one
     */
    protected boolean processSlccIfCached() {
        if (Util.isEmpty(mCachedSlcc)) {
            return false;
        }
        String slcc = mCachedSlcc;
        mCachedSlcc = null;
        startSlccLogin(slcc);
        return true;
    }

    private void startSlccLogin(String slcc) {
        if (mSlccLoginTask != null && mSlccLoginTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }
        if (!isFinishing()) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.account_logging_into_yahoo));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
        mSlccLoginTask = new SlccLoginTask(this);
        mSlccLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, slcc);
    }

    /** The page ended at the handoff address without an SLCC or action */
    protected void onDonePageWithoutSlcc(WebView view, Map<String, String> params) {
        setResult(RESULT_OK);
        finish();
    }

    /** The page ended with an action; "dismiss" closes the screen */
    protected void onDoneWithAction(String action, Map<String, String> params) {
        if ("dismiss".equals(action)) {
            finish();
        }
    }

    /** The page ended where the screen was opened to fetch a scrumb */
    protected void onFetchScrumb() {
    }

    /** The handoff address that closes the screen */
    protected String getDismissWebViewUrl() {
        return Uri.parse(getHandoffUrl()).buildUpon().appendQueryParameter("action", "dismiss").build().toString();
    }

    /** The method name logged with a sign-in from this screen */
    protected String getYwaMethod() {
        return "signin_handoff";
    }

    protected String getCancelWarningMessage() {
        return getString(R.string.account_back_to_sign_in_warning);
    }

    protected void trackCancelEvent() {
    }

    protected void logNetworkError(int errorCode) {
        Log.w(TAG, "Page load failed: " + errorCode);
    }

    @Override
    protected void onLoginError(int errorCode, String errorDesc) {
        showAlert(Util.isEmpty(errorDesc) ? getString(R.string.account_login_general_error) : errorDesc,
                getString(R.string.account_ok), false, new AlertListener() {
                    @Override
                    public void onAlertDialogDismissed(AlertListener.Action actionTaken) {
                        finish();
                    }
                });
    }

    protected void showNetworkUnavailableAlert() {
        showAlert(getString(R.string.account_no_internet_connection));
    }

    protected void gotoAndroidSettingsForAirplaneMode() {
        gotoAndroidSettingsForAirplaneMode(null);
    }

    /** Tells the user to turn airplane mode off and opens its settings */
    protected void gotoAndroidSettingsForAirplaneMode(final AlertListener listener) {
        showAlert(getString(R.string.account_login_airplane_mode), getString(R.string.account_ok), false,
                new AlertListener() {
                    @Override
                    public void onAlertDialogDismissed(AlertListener.Action actionTaken) {
                        startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
                        if (listener != null) {
                            listener.onAlertDialogDismissed(actionTaken);
                        }
                    }
                });
    }

    protected void showAlert(String message) {
        showAlert(message, getString(R.string.account_ok), true, null);
    }

    /**
     * A one-button alert; the listener learns whether the button or a cancel closed it.
     */
    protected void showAlert(String message, String button, boolean cancelable, final AlertListener listener) {
        if (isFinishing()) {
            return;
        }
        final Dialog dialog = new Dialog(this);
        CustomDialogHelper.generateOneButtonDialog(dialog, message, button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onAlertDialogDismissed(AlertListener.Action.BUTTON);
                }
            }
        });
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (listener != null) {
                    listener.onAlertDialogDismissed(AlertListener.Action.CANCEL);
                }
            }
        });
        dialog.show();
    }

    private class HandoffWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            logNetworkError(errorCode);
            if (!AccountUtils.isNetworkAvailable(BaseWebViewActivity.this)) {
                showNetworkUnavailableAlert();
            }
        }
    }

    /** The page's script bridge: it may hand over the SLCC before leaving for the handoff address */
    private class AsdkBridge {
        @JavascriptInterface
        public void setSlcc(final String slcc) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCachedSlcc = slcc;
                }
            });
        }
    }

    /**
     * Exchanges an SLCC for the account's credentials and ends the sign-in: the account becomes
     * the active one and the listener (when the screen is to notify it) and the screen learn the
     * result.
     */
    public static class SlccLoginTask extends AsyncTask<String, Void, String> {

        private final BaseWebViewActivity mActivity;
        private final com.yahoo.mobile.client.share.account.AccountManager mAccountManager;
        private final boolean mNotifyListener;
        private int mErrorCode;
        private String mErrorMessage;

        SlccLoginTask(BaseWebViewActivity activity) {
            mActivity = activity;
            mAccountManager = activity.mAccountManager;
            mNotifyListener = activity.shouldNotifiyListener();
        }

        @Override
        protected String doInBackground(String... slcc) {
            try {
                String yid = mAccountManager.createOrUpdateAccount(slcc[0], this);
                if (yid == null) {
                    mErrorCode = 102;
                    mErrorMessage = mActivity.getString(R.string.account_login_cancelled);
                }
                return yid;
            } catch (AccountLoginHelper.LoginErrorException e) {
                mErrorCode = e.getErrorCode();
                mErrorMessage = e.getErrorMessage();
            } catch (IllegalArgumentException e) {
                mErrorCode = 2200;
                mErrorMessage = AccountErrors.getMessage(mActivity, mErrorCode);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String yid) {
            EventParams eventParams = new EventParams();
            eventParams.addToStore("a_method", mActivity.getYwaMethod());
            eventParams.addToStore("a_err", yid == null ? mErrorCode : 1);
            AccountUtils.logEvent("asdk_signin", true, eventParams, 3);

            IAccountLoginListener listener = mAccountManager.getLoginListener();
            if (yid != null) {
                mAccountManager.setCurrentActiveAccount(yid);
                mAccountManager.setZeroTapStatus(yid, true);
                AccountBroadcasts.sendLocalBroadcast(mActivity,
                        new AccountBroadcasts.SignInBroadcastBuilder(yid).build());
                mAccountManager.getCallbackManager().notify(0);
                if (mNotifyListener) {
                    mAccountManager.notifyListenerAccountLoggedIn(yid, false, listener);
                }
                if (mActivity.mLaunchFromSetting) {
                    Bundle result = new Bundle();
                    result.putString(AccountManager.KEY_ACCOUNT_NAME, yid);
                    result.putString(AccountManager.KEY_ACCOUNT_TYPE, Constants.ACCOUNT_TYPE(mActivity));
                    mActivity.setAccountAuthenticatorResult(result);
                }
                mActivity.showLoginResult(AccountLoginHelper.LoginState.SUCCESS, 0, yid);
            } else {
                if (mNotifyListener && listener != null) {
                    listener.onLoginFailure(mErrorCode, mErrorMessage);
                    mAccountManager.resetLoginListener();
                }
                mActivity.showLoginResult(AccountLoginHelper.LoginState.FAILURE, mErrorCode, mErrorMessage);
            }
        }
    }
}
