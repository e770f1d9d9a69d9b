package com.yahoo.mobile.client.share.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Pages of the manage-accounts pagers, one per account plus the add-account page.
 */
public abstract class ManageAccountsPagerAdapter extends FragmentStatePagerAdapter {

    protected ManageAccountsItems mManageAccountsItems;
    /** The add-account page, made once */
    protected Fragment mAddButtonFragment;

    public ManageAccountsPagerAdapter(FragmentManager fm, ManageAccountsItems manageAccountsItems) {
        super(fm);
        mManageAccountsItems = manageAccountsItems;
    }

    @Override
    public int getCount() {
        return mManageAccountsItems.getCount();
    }

    /**
     * An account page moves to its account's position; POSITION_NONE (-2) drops the page of an
     * account that is gone.
     */
    @Override
    public int getItemPosition(Object object) {
        if (object instanceof Fragment && ((Fragment) object).getArguments() != null) {
            return mManageAccountsItems.getPosition(((Fragment) object).getArguments().getString("account_name"));
        }
        return POSITION_NONE;
    }
}
