package com.yahoo.mobile.client.share.activity;

import com.yahoo.mobile.client.share.account.IAccount;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Container class for the account management list: an optional add account button at the
 * first position followed by the accounts.
 */
public class ManageAccountsItems {

    private List<IAccount> mAccountList;
    private boolean mHideAddButton;

    public ManageAccountsItems() {
        // An empty name means no account is treated as the active one.
        this(null, "");
    }

    public ManageAccountsItems(Set<IAccount> accountSet,
            String activeAccountName) {
        this(accountSet, activeAccountName, false);
    }

    public ManageAccountsItems(Set<IAccount> accountSet,
            String activeAccountName, boolean hideAddButton) {
        mHideAddButton = hideAddButton;
        if (accountSet == null) {
            mAccountList = new ArrayList<IAccount>();
        } else {
            mAccountList = new ArrayList<IAccount>(accountSet.size());
            mAccountList.addAll(accountSet);

            // sort accounts so the active account is first in list
            Collections.sort(mAccountList, new AccountSortComparator(activeAccountName));
        }
    }

    /**
     * Check if given list contains the account
     * 
     * @param account is the parameter
     * @return boolean value
     */
    public boolean contains(IAccount account) {
        return mAccountList.contains(account);
    }

    /**
     * @param positionIndex position in the list
     * @return index of the account in the account list
     */
    private int getAccountIndex(int positionIndex) {
        // When the add button is shown it takes position 0, so accounts are offset by one:
        // position 3 maps to account index 2.
        if (!shouldHideAddAccountButton()) {
            return positionIndex - 1;
        }
        return positionIndex;
    }

    /**
     * @param accountIndex index in the account list
     * @return position for the account in the list
     */
    private int getPositionIndex(int accountIndex) {
        if (!shouldHideAddAccountButton()) {
            return accountIndex + 1;
        }
        return accountIndex;
    }

    /**
     * Checks if the add account button should be hidden
     * 
     * @return boolean value
     */
    boolean shouldHideAddAccountButton() {
        return mHideAddButton;
    }

    /**
     * Check if position is the first index of the list and the add account button is shown
     * 
     * @param position input
     * @return boolean value
     */
    boolean isAddAccountButton(int position) {
        return position == 0 && !shouldHideAddAccountButton();
    }

    public int getAddButtonPosition() {
        if (shouldHideAddAccountButton()) {
            // no position
            return -2;
        }
        return 0;
    }

    public int getFirstAccountPosition() {
        if (!shouldHideAddAccountButton()) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Gets account at specified position
     * 
     * @param position is positive
     * @return account at the position
     */
    public IAccount getAccountAtPosition(int position) {
        int accountIndex = getAccountIndex(position);
        // Out-of-range positions, including the add-button position, return null instead of
        // throwing.
        return (accountIndex < 0 || accountIndex >= mAccountList.size()) ?
                null : mAccountList.get(accountIndex);
    }

    /**
     * Gets position of the account
     * 
     * @param accountName is the parameter
     * @return int of the position
     */
    public int getPosition(String accountName) {
        for (int i = 0; i < mAccountList.size(); i++) {
            if (mAccountList.get(i).getAccountName().equals(accountName)) {
                return getPositionIndex(i);
            }
        }
        // Same -2 "no position" value as getAddButtonPosition.
        return -2;
    }

    public int getNumAccounts() {
        return mAccountList.size();
    }

    public int getCount() {
        int count = getNumAccounts();
        // The add button is counted only when at least one account exists. With no accounts the
        // count is 0, so the button is never shown alone.
        if (count != 0 && !shouldHideAddAccountButton()) {
            count++;
        } else if (count == 0 && shouldHideAddAccountButton()) {
            count = 0;
        }
        return count;
    }

    public void remove(int position) {
        if (!isAddAccountButton(position)) {
            // Positions past the end throw IndexOutOfBoundsException here, unlike
            // getAccountAtPosition, which returns null.
            mAccountList.remove(getAccountIndex(position));
        }
    }

    /** Compares active account to front of the list and everything else alphabetically. */
    private class AccountSortComparator implements Comparator<IAccount> {
        String mCurrentAccountName;

        public AccountSortComparator(String currentAccountName) {
            mCurrentAccountName = currentAccountName;
        }

        @Override
        public int compare(IAccount lhs, IAccount rhs) {
            // if either item has the same account name of the current active account, that item
            // automatically comes first
            if (lhs.getAccountName().equals(mCurrentAccountName)) {
                // Returns -1 even when both sides are the active account. Account names are
                // assumed unique, so that pair should never be compared.
                return -1;
            } else if (rhs.getAccountName().equals(mCurrentAccountName)) {
                return 1;
            }

            // else sort by account name
            return lhs.getAccountName().compareToIgnoreCase(rhs.getAccountName());
        }
    }
}
