/*
 * Sends one sign-out request to the account server off the UI thread and reports the outcome to a
 * Listener. A Builder gathers the AccountManager, the yid, the app id and a LogoutPostBody, and
 * the private constructor looks up the account by yid so its crumbs and cookies can be used.
 * doInBackground builds an HTTPS URL with locale, crumbs and app or source identifiers, attaches
 * the account's cookies and posts the body as JSON. A non-null response body means success.
 * Otherwise the error code, message and response body saved in doInBackground are passed to
 * onFailure.
 */
package com.yahoo.mobile.client.share.account;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.yahoo.mobile.client.share.account.model.LogoutPostBody;
import com.yahoo.mobile.client.share.accountmanager.AccountNetworkAPI;
import com.yahoo.mobile.client.share.accountmanager.AccountUtils;
import com.yahoo.mobile.client.share.network.HttpConnException;

import java.io.IOException;
import java.util.Locale;

public class AccountLogoutTask extends AsyncTask<Void, Void, String> {

    /**
     * Interface for handling response to logout.
     */
    public interface Listener {

        /**
         * Successful logout callback
         */
        void onSuccess();

        /**
         * Failed logout callback
         */
        void onFailure(int errorCode,  String errorMessage, String responseBody);
    }

    /**
     * The network API comes from the AccountManager given here; the request fields and listener
     * are set through the chained setters.
     */
    public static class Builder {

        private AccountManager mAccountManager;
        private String mAppId;
        private String mYid;
        private LogoutPostBody mLogoutPostBody;
        private AccountNetworkAPI mAccountNetworkAPI;
        private Listener mLogoutListener;

        public Builder(AccountManager accountManager) {
            mAccountNetworkAPI = accountManager.getAccountNetworkAPI();
            mAccountManager = accountManager;
        }

        public Builder setLogoutRequestParams(String yid, String appId, LogoutPostBody postBody) {
            this.mYid = yid;
            this.mAppId = appId;
            this.mLogoutPostBody = postBody;
            return this;
        }

        public Builder setListener(Listener logoutListener) {
            this.mLogoutListener = logoutListener;
            return this;
        }

        public AccountLogoutTask build() {
            return new AccountLogoutTask(this);
        }

    }

    private IAccount mAccount;
    private AccountManager mAccountManager;
    private AccountNetworkAPI mAccountNetworkAPI;
    private String mYid;
    private String mAppId;
    private LogoutPostBody mLogoutPostBody;
    private Listener mLogoutListener;
    private int mErrorCode;
    private String mErrorMessage;
    private String mResponseBody;

    private AccountLogoutTask(Builder builder) {
        mAccountManager = builder.mAccountManager;
        mAccountNetworkAPI = builder.mAccountNetworkAPI;
        mAppId = builder.mAppId;
        mYid = builder.mYid;
        mLogoutPostBody = builder.mLogoutPostBody;
        mLogoutListener = builder.mLogoutListener;
        // The account is looked up once, at build time, so the yid has to be set before build is
        // called.
        mAccount = mAccountManager.getAccountSynchronized(mYid);
    }

    /**
     * Both locale and lang come from the IntlLang for the device default locale; crumb and tcrumb
     * come from the account, and the app and source values from the AccountManager.
     */
    private String buildRequestUrl() {
        Locale lCurrentLocale = Locale.getDefault();
        AccountUtils.IntlLang intl = AccountUtils.IntlLang.getIntlLang(lCurrentLocale);
        Uri.Builder builder = new Uri.Builder().scheme("https")
                .encodedAuthority("api.login.yahoo.com")
                .appendEncodedPath("api/v1/users/me/signout")
                .appendQueryParameter("locale", intl.getLang())
                .appendQueryParameter("lang", intl.getLang())
                .appendQueryParameter("crumb", mAccount.getCrumb())
                .appendQueryParameter("tcrumb", mAccount.getTcrumb())
                .appendQueryParameter("appsrc", mAccountManager.getAppSrc())
                .appendQueryParameter("appsrcv", mAccountManager.getAppVer())
                .appendQueryParameter("src", mAccountManager.getSrc())
                .appendQueryParameter("srcv", mAccountManager.getSrcVer())
                .appendQueryParameter("appid", mAppId)
                .appendQueryParameter(".asdk_embedded", "1");
        return builder.toString();
    }

    @Override
    protected String doInBackground(Void[] params) {
        // With any request field missing, no request is made and onPostExecute calls onFailure
        // with code 0 and null message and body.
        if (mYid == null || mAppId == null || mLogoutPostBody == null) {
            return null;
        }

        try {
            String url = buildRequestUrl();
            // The cookie header is built for the parsed request URL, so cookies are matched
            // against this host and path.
            String cookiesHeader = mAccount.buildCookiesHeader(Uri.parse(url));
            String[] lHeaders = {"Cookie", cookiesHeader};
            // Any non-null response body counts as success in onPostExecute, whatever its content.
            return mAccountNetworkAPI.executeJSONPost(buildRequestUrl(), lHeaders, mLogoutPostBody.toJson());

        } catch (HttpConnException e) {
            // The HTTP code, message and body are kept for onFailure; the handler reads the body
            // when the code is 428.
            mErrorCode = e.getRespCode();
            mErrorMessage = e.getMessage();
            mResponseBody = e.getRespBody();
        } catch (IOException e) {
            Log.e("AccountLogoutTask", "Unable to add cookies header"+e.toString());
            // Code 2200 marks an IOException; AccountLogoutTaskHandler has no special branch for
            // it.
            mErrorCode = 2200;
            mErrorMessage = e.getMessage();
        }
        return null;
    }

    /**
     * Notifies the listener of the logout result.
     */
    @Override
    protected void onPostExecute(String jsonResponse) {
        // With no listener set, the result is dropped.
        if(mLogoutListener != null) {
            if(jsonResponse == null) {
                mLogoutListener.onFailure(mErrorCode, mErrorMessage, mResponseBody);
            } else {
                mLogoutListener.onSuccess();
            }
        }
    }

}
