/*
 * Requests a user's linked accounts, and unlinks them, through LinkedAccountRequestHandler. Each
 * call wraps the caller's listener, and the wrapper forwards a result only when the listener is
 * non-null and the account's name is still among AccountManager's account names at the moment the
 * response arrives. A successful unlink also sends a global broadcast that carries the unlinked
 * account's username, email and mapped type, whether or not the caller is notified.
 */
package com.yahoo.mobile.client.share.account;

import android.content.Context;
import android.content.Intent;

import com.yahoo.mobile.client.share.account.model.LinkedAccount;
import com.yahoo.mobile.client.share.accountmanager.LinkedAccountRequestHandler;

import java.util.List;
import java.util.Set;

public class LinkedAccountManager {

    private Context mContext;

    public LinkedAccountManager(Context context) {
        mContext = context;
    }

    public void requestLinkedAccounts(final IAccount account, final LinkedAccountRequestHandler.LinkedAccountsResponseListener<List<LinkedAccount>> listener) {
        final LinkedAccountRequestHandler.LinkedAccountsResponseListener<List<LinkedAccount>> wrapListener =
                new LinkedAccountRequestHandler.LinkedAccountsResponseListener<List<LinkedAccount>>() {
                    @Override
                    public void onSuccess(List<LinkedAccount> linkedAccountList) {
                        // The check runs at callback time, so an account removed while the request
                        // was in flight gets no callback at all.
                        if (isAccountStillValid(account)) {
                            if (listener != null) {
                                listener.onSuccess(linkedAccountList);
                            }
                        }
                    }
                    @Override
                    public void onFailure(int error) {
                        if (isAccountStillValid(account)) {
                            if (listener != null) {
                                listener.onFailure(error);
                            }
                        }
                    }
                };
        LinkedAccountRequestHandler.requestLinkedAccounts(mContext, account, wrapListener);
    }

    public void unlinkAccount(final IAccount account, final LinkedAccount linkedAccount, final LinkedAccountRequestHandler.LinkedAccountsResponseListener<Void> listener) {
        final LinkedAccountRequestHandler.LinkedAccountsResponseListener<Void> wrapListener =
                new LinkedAccountRequestHandler.LinkedAccountsResponseListener<Void>() {

                    @Override
                    public void onSuccess(Void response) {
                        // This runs before the validity check and does not depend on it, so the
                        // broadcast is sent even when the caller hears nothing.
                        sendUnlinkBroadcast(linkedAccount);
                        if (isAccountStillValid(account)) {
                            if (listener != null) {
                                // The Void result is always passed as null.
                                listener.onSuccess(null);
                            }
                        }
                    }
                    @Override
                    public void onFailure(int error) {
                        if (isAccountStillValid(account)) {
                            if (listener != null) {
                                listener.onFailure(error);
                            }
                        }
                    }
                };
        LinkedAccountRequestHandler.unlinkAccount(mContext, account, linkedAccount, wrapListener);
    }

    // Return true if account still exists.
    private boolean isAccountStillValid(IAccount account) {
        boolean found = false;
        // getAccountName, which IAccount documents as the nickname or else the Yid, is matched
        // against the stored names. A null set counts as not found.
        Set<String> accounts = AccountManager.getInstance(mContext).getAllAccountsName();
        if (accounts != null && accounts.contains(account.getAccountName())) {
            found = true;
        }
        return found;
    }

    private void sendUnlinkBroadcast(LinkedAccount linkedAccount) {
        String userName = linkedAccount.getUsername();
        String userEmail = linkedAccount.getEmail();
        // getTypeExtra throws for types other than 0 and 1, and that exception escapes onSuccess
        // before the caller's listener runs.
        int type = getTypeExtra(linkedAccount.getType());
        Intent intent = AccountBroadcasts.getUnlinkBroadcastIntent("com.yahoo.android.account.internal.unlinked", userName, userEmail, type);
        AccountBroadcasts.sendGlobalBroadcast(mContext, intent);
    }

    // Maps a linked account type to the broadcast's type extra
    private int getTypeExtra(int type) {
        int typeExtra;
        // Type 0 maps to 1 and type 1 maps to 2, so a linked account of type 1 is broadcast with
        // type extra 2.
        switch (type) {
            case 0:
                typeExtra = 1;
                break;
            case 1:
                typeExtra = 2;
                break;
            default:
                throw new IllegalArgumentException("Invalid Linked Account Type");
        }
        return typeExtra;
    }
}
