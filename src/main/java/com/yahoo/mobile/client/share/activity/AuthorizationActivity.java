/*
 * A web-view screen that opens an account authorization page, typically reached from a
 * notification. onCreate reads the yid and notification flag from the intent and clears that
 * account's pending notification, both in the account manager and in the system tray.
 * getLocalizedUrl then builds the page URL from the login server, a path extra or a default path,
 * fixed bucket and done parameters, the path's own query, crumb parameters and a retry count.
 * Telemetry logs each screen view, each dismissal (handoff or cancel) and each network error,
 * tagged with the yid and the notification flag.
 */
package com.yahoo.mobile.client.share.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.yahoo.mobile.client.android.snoopy.EventParams;
import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.account.IAccount;
import com.yahoo.mobile.client.share.account.model.QueryParamsMap;
import com.yahoo.mobile.client.share.accountmanager.AccountUtils;
import com.yahoo.mobile.client.share.util.Util;

import java.util.Map;

public class AuthorizationActivity extends BaseWebViewActivity {
    public static final String TAG = AuthorizationActivity.class.getSimpleName();
    private String mYid;
    private IAccount mIAccount;
    private int mInvokedByNotif;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent notifyIntent = getIntent();
        // Defaults to 0 when the extra is absent, and this value is sent as a_notif with every
        // telemetry event.
        mInvokedByNotif = notifyIntent.getIntExtra("INVOKED_BY_NOTIF", 0);
        // String.valueOf turns a missing extra into the text "null" rather than null, so the
        // hashCode call below cannot throw; getQueryParams reads the raw extra again and skips the
        // crumbs when it is missing.
        mYid = String.valueOf(notifyIntent.getStringExtra("yid"));

        AccountManager accountManager = (AccountManager) AccountManager.getInstance(this);

        mIAccount = accountManager.getAccountSynchronized(mYid);

        ((AccountManager.Account)mIAccount).clearPendingNotification(); // Cleaning Pending notification

        accountManager.getPendingNotificationPresenter().dismissPendingNotification();

        //Clearing the notification from the notification tray too
        NotificationManager notifyManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Android cancels a notification only when both the tag and the id match the posted one,
        // so the yid's hash code must be the id the notification was posted with.
        notifyManager.cancel("account_auth_notification_tag", mYid.hashCode());
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventParams eventParams = new EventParams();
        eventParams.put("a_yid", mYid);
        eventParams.put("a_notif", mInvokedByNotif);
        // Runs on every onStart, so coming back to this screen logs another view.
        AccountUtils.logScreenView("asdk_authorization_screen", eventParams , 3);
    }

    @Override
    protected String getLocalizedUrl() {
        String uriPath = getIntent().getStringExtra("path");

        if (Util.isEmpty(uriPath)) {
            uriPath = "account/module/authorize";
        }
        Uri uri = Uri.parse(uriPath);
        Uri.Builder uriBuilder = new Uri.Builder();
        // Only the encoded path of the parsed extra is kept, so any scheme or host in it is
        // dropped; its query string is carried over by getQueryParams instead.
        uriBuilder.scheme("https")
                  .authority(AccountManager.LOGIN_SERVER(this.getApplicationContext()))
                  .appendEncodedPath(uri.getEncodedPath());
        QueryParamsMap queryParamsMap = getQueryParams(uri);

        // rc is added only after at least one retry; mRetryCount is inherited from the base
        // activity.
        if (mRetryCount > 0) {
            queryParamsMap.put("rc", String.valueOf(mRetryCount));
        }

        queryParamsMap.addToBuilder(uriBuilder);

        return uriBuilder.toString();
    }

    private QueryParamsMap getQueryParams(Uri uri) {
        Context context= this.getApplicationContext();
        AccountManager accountManager = (AccountManager)AccountManager.getInstance(context);

        QueryParamsMap queryParamsMap = new QueryParamsMap(accountManager);
        Map<String, String> urlQueryParamsMap = AccountUtils.getUriQueryParams(uri);

        queryParamsMap.put(".bucket", "mbr-authorize");
        queryParamsMap.put("done", getDismissWebViewUrl());

        // The path's own query parameters are added after the fixed bucket and done entries, and
        // the crumbs are added after both.
        queryParamsMap.putAll(urlQueryParamsMap);

        String yid = getIntent().getStringExtra("yid");
        if(!Util.isEmpty(yid)) {
            queryParamsMap.addCrumbParam(yid);
            queryParamsMap.addTCrumbParam(yid);
        }

        return queryParamsMap;
    }

    @Override
    protected void onDoneWithAction(String action, Map<String, String> params) {
        // Only the "dismiss" action closes the screen; any other action is ignored.
        if ("dismiss".equals(action)) {
            logActivityDismissed(DismissMethod.HANDOFF);
            finish();
        }
    }

    @Override
    protected boolean shouldEnableAsdkJSBridge() {
        return true;
    }

    @Override
    protected boolean shouldLoadUrlInWebView() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back is handled normally, and logged as a cancel, only when processSlccIfCached returns
        // false.
        if (!processSlccIfCached()) {
            super.onBackPressed();
            logActivityDismissed(DismissMethod.CANCEL);
        }
    }

    // telemetry
    protected enum DismissMethod {
        HANDOFF,
        CANCEL;

        @Override
        public String toString() {
            // Lower-cases the constant name, so telemetry receives "handoff" or "cancel".
            return super.toString().toLowerCase();
        }
    }

    protected void logActivityDismissed(DismissMethod dismissMethod) {

        EventParams eventParams = new EventParams();
        eventParams.put("a_yid", mYid);
        eventParams.put("a_notif", mInvokedByNotif);
        eventParams.put("a_method", dismissMethod);
        AccountUtils.logEvent("asdk_auth_screen_dismiss", true, eventParams);
    }

    @Override
    protected void logNetworkError(final int errorCode) {
        EventParams eventParams = new EventParams();
        eventParams.put("a_err", errorCode);
        AccountUtils.logEvent("asdk_auth_error", true, eventParams);
    }
}
