package com.yahoo.mobile.client.share.account;

import android.app.Activity;

import java.util.List;

public interface IAccountViewController {

    /** Initialize the sign in flow */
    void signIn(Activity activity);

    /**
     * Signs in with an already known account and reports the result to loginListener.
     */
    void loginWithAccount(Activity activity, IAccount account, AccountViewController.AccountLoginListener loginListener);

    /** Pull up manage accounts */
    void manageAccounts(Activity activity);

    /** Show the account information for a specific user */
    void accountInfo(Activity activity, String userName);

    /**
     * Shows the account key screen for the given account.
     */
    void accountKey(Activity activity, IAccount account);

    /** Get the name of the current active account */
    String getCurrentActiveAccount();

    /** Get the list of known accounts */
    List<IAccount> getAccountList();
}
