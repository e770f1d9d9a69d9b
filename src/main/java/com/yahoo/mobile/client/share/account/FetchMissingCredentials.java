/*
 * For each account the manager returns, this refreshes the cookies of every logged-in account that
 * lacks a tcrumb or a crumb. A null manager or an empty account set does nothing. IAccount
 * documents refreshCookies as a blocking network call, so run this off the main thread.
 */
package com.yahoo.mobile.client.share.account;

import com.yahoo.mobile.client.share.util.Util;

import java.util.Set;

public class FetchMissingCredentials implements Runnable {
    IAccountManager mAccountManager;

    public FetchMissingCredentials(IAccountManager accountManager) {
        this.mAccountManager = accountManager;
    }

    @Override
    public void run() {
        if(mAccountManager != null) {
            Set<IAccount> accounts = mAccountManager.getAllAccounts();

            if(!Util.isEmpty(accounts)) {
                for(IAccount account : accounts) {
                    if(account.isLoggedIn() && (Util.isEmpty(account.getTcrumb()) || Util.isEmpty(account.getCrumb()))) {
                        account.refreshCookies();
                    }
                }
            }
        }
    }
}
