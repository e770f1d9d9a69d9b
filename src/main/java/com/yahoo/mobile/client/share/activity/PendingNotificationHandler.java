package com.yahoo.mobile.client.share.activity;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.account.IAccount;
import com.yahoo.mobile.client.share.account.PendingNotificationPresenter;
import com.yahoo.mobile.client.share.account.model.AuthNotificationInfo;
import com.yahoo.mobile.client.share.accountmanager.service.AccountKeyAuthService;
import com.yahoo.mobile.client.share.util.Util;

import java.util.Date;
import java.util.Set;

import org.json.JSONException;

/**
 * Shows an account's pending Account Key request inside the app when it comes to the foreground:
 * acting on it opens the authorization page. Requests that expired meanwhile are dropped and
 * acknowledged as timed out.
 * <p>
 * Built inside the AccountManager constructor, so it must not call AccountManager.getInstance.
 */
public class PendingNotificationHandler {

    private static final String TAG = "PendingNotification";

    private final AccountManager mAccountManager;

    public PendingNotificationHandler(AccountManager accountManager) {
        mAccountManager = accountManager;
    }

    public void showPendingNotificationWithinTheApp(final Activity activity) {
        Set<IAccount> accounts = mAccountManager.getAllAccounts();
        if (Util.isEmpty(accounts)) {
            return;
        }
        for (IAccount account : accounts) {
            AccountManager.Account acc = (AccountManager.Account) account;
            String pending = acc.getPendingNotification();
            if (Util.isEmpty(pending)) {
                continue;
            }
            final AuthNotificationInfo info;
            try {
                info = AuthNotificationInfo.fromJson(pending);
            } catch (JSONException e) {
                Log.e(TAG, "Dropping an unreadable pending notification");
                acc.clearPendingNotification();
                continue;
            }
            if (info.getExpiryTime() != null && !info.getExpiryTime().after(new Date())) {
                acc.clearPendingNotification();
                if (!Util.isEmpty(info.getAckPath())) {
                    activity.startService(AccountKeyAuthService.createIntentToAckNotification(activity,
                            info.getYid(), info.getAckPath(), true));
                }
                continue;
            }
            mAccountManager.getPendingNotificationPresenter().displayPendingNotification(activity,
                    info.getAlertMessage(), new PendingNotificationPresenter.ActionListener() {
                        @Override
                        public void onAction() {
                            Intent intent = new Intent(activity, AuthorizationActivity.class);
                            intent.putExtra("yid", info.getYid());
                            intent.putExtra("path", info.getAuthPath());
                            activity.startActivity(intent);
                        }
                    });
            return;
        }
    }

    public void dismissPendingNotificationWithinTheApp() {
        mAccountManager.getPendingNotificationPresenter().dismissPendingNotification();
    }
}
