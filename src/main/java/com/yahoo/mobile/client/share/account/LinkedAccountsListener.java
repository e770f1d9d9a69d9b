/*
 * A callback pair for a linked-accounts lookup: the account name and its list on success, or an
 * error code.
 */
package com.yahoo.mobile.client.share.account;

import com.yahoo.mobile.client.share.account.model.LinkedAccount;

import java.util.List;

public interface LinkedAccountsListener {

    void onSuccess(String accountName, List<LinkedAccount> linkedAccountList);

    void onFailure(int errCode);
}
