/*
 * Shows a web page where the user sets up a communication channel for one account, then hands the
 * outcome back to the caller as the activity result. The page URL is the edit server's
 * progreg/commchannel path plus query parameters built from the intent extras and the account.
 * Every exit sets a result first, then logs a dismiss event and finishes. Cancels return
 * RESULT_CANCELED with no data. Other exits return RESULT_OK with a status of -1 (no account), 2
 * (logged out), 0 (success) or 1 (verification failure), along with the comm type.
 */
package com.yahoo.mobile.client.share.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.yahoo.mobile.client.android.libs.account.R;
import com.yahoo.mobile.client.android.snoopy.EventParams;
import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.account.IAccount;
import com.yahoo.mobile.client.share.account.model.QueryParamsMap;
import com.yahoo.mobile.client.share.accountmanager.AccountUtils;
import com.yahoo.mobile.client.share.util.Util;

import java.util.Map;

public class CommChannelActivity extends BaseWebViewActivity {
    /**
     * Stays -1 when the intent has no type extra; it is only compared with 1 and echoed back in
     * the result.
     */
    private int commType;
    private String mYid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The extras are read before super.onCreate, so code run during the superclass's creation
        // finds them already set.
        commType = getIntent().getIntExtra("INTENT_PARA_COMM_TYPE", -1);
        mYid = getIntent().getStringExtra("yid");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AccountUtils.logScreenView("asdk_comm_channel_screen");
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        trackScreenDismissedEventAndFinish("cancel", true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This check runs on every resume, so an account removed or signed out while the screen
        // was hidden closes it on return.
        IAccount account = AccountManager.getInstance(getApplicationContext()).getAccountSynchronized(mYid);
        if (account == null) {
            setResult(RESULT_OK, getStatusIntent(-1));
            trackScreenDismissedEventAndFinish("user_logged_out", false);
        } else if (!account.isLoggedIn()) {
            // User has just logged out
            setResult(RESULT_OK, getStatusIntent(2));
            trackScreenDismissedEventAndFinish("user_logged_out", false);
        }
    }

    /**
     * The comm type is included with the status so the caller can tell which channel the status
     * refers to.
     */
    private Intent getStatusIntent(int status) {
        Intent statusIntent = new Intent();
        statusIntent.putExtra("COMM_CHANNEL_STATUS", status);
        statusIntent.putExtra("COMM_CHANNEL_TYPE", commType);
        return statusIntent;
    }

    /**
     * userInitiated is true only for the back press; every other dismissal is logged as not
     * user-initiated.
     */
    private void trackScreenDismissedEventAndFinish(String method, boolean userInitiated) {
        EventParams eventParams = new EventParams();
        eventParams.addToStore("a_method", method);
        AccountUtils.logEvent("asdk_comm_channel_screen_dismiss", userInitiated, eventParams);
        finish();
    }

    @Override
    protected String getLocalizedUrl() {
        String editServer = AccountManager.EDIT_SERVER(getApplicationContext());

        Uri.Builder urlBuilder = new Uri.Builder();
        urlBuilder.scheme("https").authority(editServer).appendEncodedPath("progreg/commchannel");

        QueryParamsMap queryParams = getQueryParams();
        queryParams.addToBuilder(urlBuilder);
        return urlBuilder.toString();
    }

    private QueryParamsMap getQueryParams() {
        AccountManager accountManager = (AccountManager) AccountManager.getInstance(getApplicationContext());
        QueryParamsMap queryParams = new QueryParamsMap(accountManager);
        queryParams.put(".done", getHandoffUrl());
        queryParams.put("aembed", "1");
        // The skippable flag defaults to false, which sends skippable=0.
        boolean isSkippable = getIntent().getBooleanExtra("INTENT_PARA_SKIPPABLE", false);
        queryParams.put("skippable", isSkippable ? "1" : "0");
        // Comm type 1 is the phone channel
        if (commType == 1) {
            queryParams.put("type", "ph");
        }
        queryParams.addTCrumbParam(mYid);
        return queryParams;
    }

    @Override
    protected void onDonePageWithoutSlcc(WebView view, Map<String, String> params) {
        int status;
        String responseStatus = params.get("status");
        // A missing status counts as success
        if (Util.isEmpty(responseStatus) || responseStatus.equalsIgnoreCase("success")) {
            status = 0;
        } else {
            status = 1;
        }

        setResult(RESULT_OK, getStatusIntent(status));
        trackScreenDismissedEventAndFinish(status == 0 ? "success" : "verify_fail", false);
    }

    @Override
    protected void showNetworkUnavailableAlert() {
        // Dismissing this alert cancels the screen the same way a back press does, but it is
        // logged as not user-initiated.
        showAlert(getString(R.string.account_no_internet_connection), getString(R.string.account_ok), false,
            new AlertListener() {
                @Override
                public void onAlertDialogDismissed(Action actionTaken) {
                    setResult(RESULT_CANCELED);
                    trackScreenDismissedEventAndFinish("cancel", false);
                }
            });
    }
}
