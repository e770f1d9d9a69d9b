/*
 * Sorts linked accounts into two lists indexed by type, 0 for mail and 1 for social, and serves
 * counts and indexed lookups for each type. Every access goes through getList, which rejects any
 * other type with an IllegalArgumentException.
 */
package com.yahoo.mobile.client.share.account.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a list of mail or social linked accounts
 */
public class LinkedAccountsHolder {

    /**
     * The outer list always holds exactly two inner lists; they are created in the constructor and
     * only ever cleared, never replaced.
     */
    private List<List<LinkedAccount>> mLinkedAccounts;

    public LinkedAccountsHolder() {
        mLinkedAccounts = new ArrayList<>(2);
        mLinkedAccounts.add(0, new ArrayList<LinkedAccount>());
        mLinkedAccounts.add(1, new ArrayList<LinkedAccount>());
    }

    public int getCount(int type) {
        return getList(type).size();
    }

    public LinkedAccount getLinkedAccountByIndexForType(int index, int type) {
        List<LinkedAccount> list = getList(type);
        return list.get(index);
    }

    /**
     * @param type - 0 for mail or 1 for social
     * @return true is type is valid
     */
    private boolean isValidType(int type) {
        return type == 0 ||
                type == 1;
    }

    private List<LinkedAccount> getList(int type) {
        if (!isValidType(type)) {
            throw new IllegalArgumentException("Invalid type");
        }

        return mLinkedAccounts.get(type);
    }

    /**
     * Both lists are cleared before filling, so the holder reflects only the latest call. An
     * account whose type is not 0 or 1 throws partway through, after the lists were cleared.
     */
    public void setLinkedAccounts(List<LinkedAccount> linkedAccounts) {
        if (linkedAccounts == null) {
            throw new IllegalArgumentException("Linked accounts cannot be null");
        }
        getList(0).clear();
        getList(1).clear();
        for (LinkedAccount linkedAccount : linkedAccounts) {
            List<LinkedAccount> accounts = getList(linkedAccount.getType());
            accounts.add(linkedAccount);
        }
    }
}
