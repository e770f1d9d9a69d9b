/*
 * Answers the Android account framework for the library's account type. addAccount does not add
 * anything itself; it returns an intent for the web sign-in. getAuthToken reads the token that the
 * library's own AccountManager keeps for the named account, and hasFeatures always answers false.
 * The other operations return null bundles.
 */
package com.yahoo.mobile.client.share.accountmanager;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.yahoo.mobile.client.share.activity.SignInWebActivity;
import com.yahoo.mobile.client.share.util.Util;

/**
 * The system account authenticator of the library's account type: adding an account from the
 * system settings opens the web sign-in, and the token of a signed-in account is its auth token.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Used to build the sign-in intent and to reach the library's AccountManager.
     */
    private final Context mContext;

    public AccountAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    /**
     * Answers with the web sign-in screen, started as from the settings, which reports the new
     * account to the response.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options) {
        // Returning the intent under KEY_INTENT lets the framework start the sign-in screen, and
        // the response extra is how that screen reports the added account back.
        Intent intent = new Intent(mContext, SignInWebActivity.class);
        intent.putExtra("signin_uri", com.yahoo.mobile.client.share.account.AccountManager.getLoginUrl(mContext));
        intent.putExtra("signin_method", "signin");
        // Marks the start as coming from the system settings.
        intent.putExtra("account_launch_from_setting", true);
        intent.putExtra(android.accounts.AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        result.putParcelable(android.accounts.AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    /**
     * The account's stored token, or null when it has none.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) {
        // The token is looked up by the Android account's name, and the read is synchronous.
        com.yahoo.mobile.client.share.account.AccountManager accountManager =
                com.yahoo.mobile.client.share.account.AccountManager.getInstance(mContext);
        String token = ((com.yahoo.mobile.client.share.account.AccountManager.Account)
                accountManager.getAccountSynchronized(account.name)).getToken();
        // An empty or missing token is answered as a bad-authentication error naming the account
        // in its message, not as a null token.
        if (Util.isEmpty(token)) {
            Bundle error = new Bundle();
            error.putInt(android.accounts.AccountManager.KEY_ERROR_CODE,
                    android.accounts.AccountManager.ERROR_CODE_BAD_AUTHENTICATION);
            error.putString(android.accounts.AccountManager.KEY_ERROR_MESSAGE, "No token for " + account.name);
            return error;
        }
        // A success bundle names the account and its type beside the token.
        Bundle result = new Bundle();
        result.putString(android.accounts.AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(android.accounts.AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(android.accounts.AccountManager.KEY_AUTHTOKEN, token);
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // No feature is ever claimed, so a feature filter matches no account of this type.
        result.putBoolean(android.accounts.AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
