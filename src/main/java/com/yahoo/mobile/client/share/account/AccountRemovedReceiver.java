/*
 * Reacts to an account-removed broadcast from another app. If the removed account is the last
 * active user saved in this app's shared preferences, the active account is cleared. The account
 * is then unsubscribed from push notifications. Broadcasts with no app id, or with this app's own
 * login app id, are ignored.
 */
package com.yahoo.mobile.client.share.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.yahoo.mobile.client.android.libs.account.R;
import com.yahoo.mobile.client.share.util.Util;

public class AccountRemovedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context pContext, Intent pIntent) {

        if ("com.yahoo.android.account.removed".equals(pIntent.getAction())) {
            String lBroadCastAppId = pIntent.getStringExtra("appid");
            String lSelfAppId = pContext.getString(R.string.APP_ID_LOGIN);
            // Only acts when the broadcast names an app id that differs from this app's login app
            // id; broadcasts tagged with this app's own id are skipped.
            if (lBroadCastAppId != null && !lBroadCastAppId.equals(lSelfAppId)) {
                String lRemovedAccountName = pIntent.getStringExtra("yid");
                SharedPreferences lSharedPrefs = pContext.getSharedPreferences(Util.getSharedPrefsId(pContext), 0);
                String lLastActiveUser = lSharedPrefs.getString("username", "");
                // Only a match with the saved last active user resets the selection; removing any
                // other account leaves the current active account as it is.
                if (lRemovedAccountName.equals(lLastActiveUser)) {
                    AccountManager.getInstance(pContext).setCurrentActiveAccount("");
                }
                // Stop push notifications for the removed account
                AccountManager lAccountManager = (AccountManager)AccountManager.getInstance(pContext);
                lAccountManager.unsubscribeAccountFromPush(lRemovedAccountName);
            }
        }
    }
}
