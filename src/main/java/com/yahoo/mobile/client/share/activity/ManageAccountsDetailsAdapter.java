/*
 * Feeds the account detail pager: one ManageAccountsDetailsFragment per account, plus a single
 * add-account page that is reused. Positions and accounts come from the ManageAccountsItems held
 * by the base class, so this adapter decides only which fragment goes at each position.
 */
package com.yahoo.mobile.client.share.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.yahoo.mobile.client.share.account.IAccount;
import com.yahoo.mobile.client.share.accountmanager.AccountUtils;

public class ManageAccountsDetailsAdapter extends ManageAccountsPagerAdapter {

	public ManageAccountsDetailsAdapter(FragmentManager fm,
                                        ManageAccountsItems manageAccountsItems) {
		super(fm, manageAccountsItems);
	}

	@Override
	public int getItemPosition(final Object object) {
		// When the button is hidden, the add-account page returns POSITION_NONE so the pager drops
		// it; otherwise it reports its current position so it moves as accounts change.
		if (object instanceof ManageAccountsAddAccountDetailsFragment) {
			return mManageAccountsItems.shouldHideAddAccountButton() ? POSITION_NONE
					: mManageAccountsItems.getAddButtonPosition();
		} else {
			return super.getItemPosition(object);
		}
	}

	@Override
	public Fragment getItem(final int position) {
		Fragment fragment;
		if (mManageAccountsItems.isAddAccountButton(position)) {
			// Created once and then reused, so getItemPosition sees the same instance at every
			// later check.
			if (mAddButtonFragment == null) {
				mAddButtonFragment = new ManageAccountsAddAccountDetailsFragment();
			}
			fragment = mAddButtonFragment;
		} else {
			IAccount iAccount = mManageAccountsItems
					.getAccountAtPosition(position);
			// The account is passed as strings: account name, display name under "first",
			// nickname, and user name under "email".
			Bundle bundle = new Bundle();
			bundle.putString("account_name", iAccount.getAccountName());
			bundle.putString("first", AccountUtils.getDisplayName(iAccount));
			bundle.putString("nickname", iAccount.getNickname());
			bundle.putString("email", iAccount.getUserName());

			fragment = new ManageAccountsDetailsFragment();
			fragment.setArguments(bundle);
		}
		return fragment;
	}
}
