/*
 * On the account-modified broadcast, looks up the cached account named by the intent's "yid" extra
 * and resets its cached data; other actions, and accounts not found in the cache, are ignored.
 */
package com.yahoo.mobile.client.share.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AccountChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context pContext, Intent pIntent) {
        String lAction = pIntent.getAction();
        // Comparing from the constant side handles a null action without a NullPointerException.
        if ("com.yahoo.android.account.modified".equals(lAction)) {
            // get the account from cache and reset the cache
            AccountManager lAcctManager = (AccountManager) AccountManager.getInstance(pContext.getApplicationContext());
            AccountManager.Account lCachedAccount = (AccountManager.Account)
                    lAcctManager.getCachedAccount(pIntent.getStringExtra("yid"));
            if (lCachedAccount != null) {
                lCachedAccount.resetCache();
            }
        }
    }
}
