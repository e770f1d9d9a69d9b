/*
 * A ViewPager adapter that builds pages from the inherited ManageAccountsItems. Each account page
 * gets a new avatar fragment, while the add-account page reuses one cached
 * ManageAccountsAddAccountAvatarFragment. getItemPosition tells the pager where that cached
 * fragment now sits, or drops it when the add button is hidden.
 */
package com.yahoo.mobile.client.share.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.yahoo.mobile.client.share.account.IAccount;

public class ManageAccountsAvatarAdapter extends ManageAccountsPagerAdapter {

    public ManageAccountsAvatarAdapter(FragmentManager fm, ManageAccountsItems manageAccountsItems) {
        super(fm, manageAccountsItems);
    }

    /**
     * POSITION_NONE makes the ViewPager remove the add-account page. Otherwise the page is
     * reported at the add button's current position, and all other pages use the parent's rule.
     */
    @Override
    public int getItemPosition(Object object) {
        if (object instanceof ManageAccountsAddAccountAvatarFragment) {
            int position;

            if (mManageAccountsItems.shouldHideAddAccountButton()) {
                position = POSITION_NONE;
            } else {
                position = mManageAccountsItems.getAddButtonPosition();
            }
            return position;
        } else {
            return super.getItemPosition(object);
        }
    }

    /**
     * Account pages are built fresh each time, with the image URI under "avatar" and the account
     * name under "account_name" as fragment arguments.
     */
    @Override
    public Fragment getItem(int position) {
        if (mManageAccountsItems.isAddAccountButton(position)) {
            // The add-account fragment is created once and returned again on later calls.
            if (mAddButtonFragment == null)
                mAddButtonFragment = new ManageAccountsAddAccountAvatarFragment();
            return mAddButtonFragment;
        } else {
            IAccount account = mManageAccountsItems.getAccountAtPosition(position);

            // set up avatar fragment
            Bundle bundle = new Bundle();
            String url = account.getImageUri();
            bundle.putString("avatar", url);
            bundle.putString("account_name", account.getAccountName());
            Fragment f = new ManageAccountsAvatarFragment();
            f.setArguments(bundle);
            return f;
        }
    }
}
