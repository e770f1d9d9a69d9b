/*
 * Fetches the account navigation groups for one account id. In the background it sends an HTTPS
 * GET to the login server's account/nav/groups path, using that account's cookies, and then parses
 * the reply on the main thread into groups for the listener. A 403 response triggers one cookie
 * refresh, after which a new task instance repeats the request with retrying turned off. Non-HTTP
 * failures and parse failures are reported as error code 2200. Instances are created only through
 * Builder.
 */
package com.yahoo.mobile.client.share.account;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.yahoo.mobile.client.share.account.model.AccountInfoGroup;
import com.yahoo.mobile.client.share.account.model.AccountInfoResponse;
import com.yahoo.mobile.client.share.account.model.QueryParamsMap;
import com.yahoo.mobile.client.share.account.model.exception.MembershipException;
import com.yahoo.mobile.client.share.accountmanager.AccountErrors;
import com.yahoo.mobile.client.share.accountmanager.AccountNetworkAPI;
import com.yahoo.mobile.client.share.network.HttpConnException;
import com.yahoo.mobile.client.share.util.Util;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class FetchAccountInfoItemsTask extends AsyncTask<Void, Void, String> {

    protected AccountManager mAccountManager;
    protected AccountNetworkAPI mAccountNetworkApi;
    private Context mContext;
    private Listener mListener;
    private String mYid;
    private int mErrorCode;
    private String mErrorMessage;
    /**
     * Read in onPostExecute to decide whether a 403 may still be retried.
     */
    private boolean mShouldRetryOn403;

    private FetchAccountInfoItemsTask(Builder builder) {
        mContext = builder.mContext;
        mAccountManager = (AccountManager) AccountManager.getInstance(mContext);
        mAccountNetworkApi = mAccountManager.getAccountNetworkAPI();
        mYid = builder.mYid;
        mListener = builder.mListener;
        // A fresh task always allows one retry; the retry task is a new instance, so its flag is
        // cleared after it is built.
        mShouldRetryOn403 = true;
    }

    @Override
    protected String doInBackground(Void... params) {

        // With no yid, nothing is sent and null is returned. mErrorCode stays 0, so onPostExecute
        // reports the generic 2200 failure.
        if (mYid != null) {
            try {
                final String url = getRequestUrl();
                final String cookiesHeader = mAccountManager.buildCookiesHeaderForYid(
                        mYid,
                        Uri.parse(url));

                // Headers are passed as a flat name/value array.
                final String[] lHeaders = {"Cookie", cookiesHeader};
                return mAccountNetworkApi.executeGet(url, lHeaders);
            } catch (HttpConnException he) {
                // Only the HTTP status is kept here. A 403 is retried later; other statuses are
                // overwritten with 2200 in notifyListener.
                mErrorCode = he.getRespCode();
                mErrorMessage = he.getMessage();
            } catch (IOException e) {
                Log.e("FetchAccountInfoItemsTask", "Error adding cookies header" + e.toString());
                mErrorCode = 2200;
                mErrorMessage = e.getMessage();
            }
        }

        return null;
    }

    /**
     * Parsing account info json response.
     */
    @Override
    protected void onPostExecute(String response) {
        // Both an empty reply and an unparsable one end in notifyListener.
        if (!Util.isEmpty(response)) {
            try {
                AccountInfoResponse resp = new AccountInfoResponse(response);

                if (mListener != null) {
                    mListener.onSuccess(resp.getGroups());
                }

            } catch (JSONException | MembershipException e) {
                notifyListener();
            }
        } else if (mErrorCode == 403 && mShouldRetryOn403) {
            // Intercept this error and see if there is a way to recover
            // it.
            // For 403 failure, we expect retrying once will either succeed
            // or finally fail with a different error than 403.
            mShouldRetryOn403 = false;
            // A removed account leaves this null and ends as failure.
            IAccount account = mAccountManager.getAccountSynchronized(mYid);
            // A removed account leaves nothing to refresh, so this ends as a failure.
            if (account == null) {
                notifyListener();
                return;
            }
            IAccountCookieExpiredListener refreshCookieListener = new IAccountCookieExpiredListener() {
                @Override
                public void onSuccess(String yid) {
                    // A new instance is needed because an AsyncTask can be executed only once.
                    FetchAccountInfoItemsTask retryTask = new FetchAccountInfoItemsTask.Builder(mContext)
                    .setYid(mYid)
                    .setListener(mListener)
                    .build();
                    retryTask.mShouldRetryOn403 = false;
                    retryTask.execute();
                }

                @Override
                public void onFailure(int initialErrorCode, String yid) {
                    // Here the refresh's own error code is reported rather than 2200. The callback
                    // is posted to the main looper so the listener runs on the main thread, as it
                    // does for the other outcomes.
                    mErrorCode = initialErrorCode;
                    mErrorMessage = AccountErrors.getMessage(mContext, mErrorCode);
                    // Notify listener
                    if (mListener != null) {
                        new Handler(mContext.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                mListener.onFailure(mErrorCode, mErrorMessage);
                            }
                        });
                    }
                }
            };
            account.refreshCookies(refreshCookieListener);

        } else {
            notifyListener();
        }

    }

    private void notifyListener() {
        // Always reports 2200, whatever was recorded before. For example, an HTTP 500 from
        // doInBackground reaches the listener as 2200.
        mErrorCode = 2200;
        mErrorMessage = AccountErrors.getMessage(mContext, mErrorCode);
        // Notify listener
        if (mListener != null) {
            mListener.onFailure(mErrorCode, mErrorMessage);
        }
    }

    /**
     * encodedAuthority takes the login server host as it is, without re-encoding it. The query
     * parameters come from QueryParamsMap for this manager.
     */
    public String getRequestUrl() {
        Uri.Builder builder = new Uri.Builder().scheme("https")
                .encodedAuthority(AccountManager.LOGIN_SERVER(mContext)).appendEncodedPath("account/nav/groups");

        QueryParamsMap queryParamsMap = new QueryParamsMap(mAccountManager);

        queryParamsMap.addToBuilder(builder);

        return builder.toString();
    }

    public interface Listener {
        /**
         * Called when the fetching succeeded.
         *
         * @param items
         *            AccountInfoItems fetched from the server
         */
        public void onSuccess(List<AccountInfoGroup> items);

        /**
         * Called when the fetching failed.
         *
         * @param code Error code
         * @param description Detailed description
         */
        public void onFailure(int code, String description);
    }

    public static class Builder {

        private Context mContext;
        private String mYid;
        private Listener mListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setYid(String yid) {
            mYid = yid;
            return this;
        }

        public Builder setListener(Listener listener) {
            mListener = listener;
            return this;
        }

        /**
         * No field is checked here; a missing yid only shows up later as the 2200 failure.
         */
        public FetchAccountInfoItemsTask build() {
            return new FetchAccountInfoItemsTask(this);
        }
    }
}
