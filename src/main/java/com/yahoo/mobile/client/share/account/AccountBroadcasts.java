package com.yahoo.mobile.client.share.account;

import android.content.Context;
import android.content.Intent;

import com.yahoo.mobile.client.share.util.Util;

/**
 * Utility class for sending relevant account related broadcasts.
 */
public class AccountBroadcasts {

    /**
     * Private Constructor
     */
    private AccountBroadcasts() {
    }

    /**
     * Sends the broadcast restricted to this application's package.
     *
     * @param pContext
     * @param pIntent
     */
    public static void sendLocalBroadcast(Context pContext, Intent pIntent) {
        // Restricting the intent to this package means only receivers in this app get it.
        pIntent.setPackage(pContext.getPackageName());
        pContext.sendBroadcast(pIntent);
    }

    /**
     * @param pContext
     * @param pIntent
     * @see Context#sendBroadcast(Intent)
     */
    public static void sendGlobalBroadcast(Context pContext, Intent pIntent) {
        pContext.sendBroadcast(pIntent);
    }

    /**
     * Each of action, user name and email must be non-empty, otherwise IllegalArgumentException is
     * thrown.
     */
    public static Intent getUnlinkBroadcastIntent(String pAction, String userName, String email, int typeExtra) {
        if (Util.isEmpty(pAction)) {
            throw new IllegalArgumentException("Action cannot be null");
        }

        if (Util.isEmpty(userName)) {
            throw new IllegalArgumentException("Username cannot be null");
        }

        if (Util.isEmpty(email)) {
            throw new IllegalArgumentException("Email cannot be null");
        }

        Intent result = new Intent(pAction);
        result.putExtra("accountName", userName);
        result.putExtra("accountEmail", email);
        result.putExtra("linkedAccountType", typeExtra);
        return result;
    }

    /**
     * Builds the signed-in broadcast carrying the account name; an empty name is rejected at
     * construction.
     */
    public static class SignInBroadcastBuilder {

        /**
         * Account name for which the broadcast is to be sent.
         */
        String mAccountName;

        /**
         * Constructor having account name as a parameter.
         *
         * @param pAccountName the account name to be included in the broadcast intent.
         */
        public SignInBroadcastBuilder(String pAccountName) {
            if (Util.isEmpty(pAccountName)) {
                throw new IllegalArgumentException("Account name cannot be null");
            }
            this.mAccountName = pAccountName;
        }

        /**
         * Builds the intent
         *
         * @return the intent to be broadcasted
         */
        public Intent build() {
            Intent newIntent = new Intent("com.yahoo.android.account.signed.in");
            newIntent.putExtra("accountName", mAccountName);
            // FLAG_ACTIVITY_NEW_TASK is set on the intent even though it is sent as a broadcast.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return newIntent;
        }
    }

    /**
     * Builds the signed-out broadcast carrying the account name and an integer sign-out reason.
     */
    public static class SignOutBroadcastBuilder {

        /**
         * Account name for which broadcast intent is to be sent
         */
        String mAccountName;
        /**
         * Reason for the sign out
         */
        int mSignOutReason;

        /**
         * Constructor
         *
         * @param pAccountName the account name
         * @param pReason      sign out reason
         */
        public SignOutBroadcastBuilder(String pAccountName, int pReason) {
            if (Util.isEmpty(pAccountName)) {
                throw new IllegalArgumentException("Account name cannot be null");
            }
            this.mAccountName = pAccountName;
            this.mSignOutReason = pReason;
        }

        /**
         * Builds the Intent
         *
         * @return The intent to be broadcasted
         */
        public Intent build() {
            Intent newIntent = new Intent("com.yahoo.android.account.signed.out");
            newIntent.putExtra("accountName", mAccountName);
            newIntent.putExtra("signOutReason", mSignOutReason);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return newIntent;
        }
    }
}
