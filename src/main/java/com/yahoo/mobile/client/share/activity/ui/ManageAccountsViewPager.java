/*
 * Keeps an avatar strip and a details pager over one shared item list, each moving the other to
 * its page so they stay in step. Pages are rebuilt only when the set of account names changes. A
 * removed account leaves the shared list with both adapters notified while the cross-moving is
 * paused, and a flag read on every touch can freeze swiping.
 */
package com.yahoo.mobile.client.share.activity.ui;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.yahoo.mobile.client.android.libs.account.R;
import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.account.IAccount;
import com.yahoo.mobile.client.share.activity.AvatarPageTransformer;
import com.yahoo.mobile.client.share.activity.ManageAccountsActivity;
import com.yahoo.mobile.client.share.activity.ManageAccountsAvatarAdapter;
import com.yahoo.mobile.client.share.activity.ManageAccountsDetailsAdapter;
import com.yahoo.mobile.client.share.activity.ManageAccountsItems;

import java.util.HashSet;
import java.util.Set;

/**
 * The manage-accounts pages: a row of avatars (three in view, the current one in the middle)
 * above the current account's details, the two pagers kept on the same page. Its host is a
 * ManageAccountsActivity.
 */
public class ManageAccountsViewPager extends LinearLayout {

    private final ViewPager mAvatarPager;
    private final ViewPager mDetailsPager;
    private ManageAccountsItems mItems;
    private ManageAccountsAvatarAdapter mAvatarAdapter;
    private ManageAccountsDetailsAdapter mDetailsAdapter;
    /**
     * Names of the accounts shown, compared with the next set to skip a rebuild and kept current
     * by removePage.
     */
    private Set<String> mLoadedNames;
    private boolean mScrollEnabled = true;
    /** Set while the adapters are told of a removed page: neither pager moves the other then */
    private boolean mRemoving;

    public ManageAccountsViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.account_manage_accounts_view_pager, this, true);
        mAvatarPager = (ViewPager) findViewById(R.id.account_avatar_pager);
        mDetailsPager = (ViewPager) findViewById(R.id.account_details_pager);
        mAvatarPager.setClipToPadding(false);
        // Clipping off, plus the side padding from onSizeChanged, lets the neighbouring avatars
        // show beside the current one.
        mAvatarPager.setOffscreenPageLimit(3);
        mAvatarPager.setPageTransformer(false, new AvatarPageTransformer());
        follow(mAvatarPager, mDetailsPager);
        follow(mDetailsPager, mAvatarPager);
        OnTouchListener blockWhileDisabled = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, so neither pager scrolls while disabled.
                return !mScrollEnabled;
            }
        };
        mAvatarPager.setOnTouchListener(blockWhileDisabled);
        mDetailsPager.setOnTouchListener(blockWhileDisabled);
    }

    private void follow(ViewPager leader, final ViewPager follower) {
        leader.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Skipping when the follower is already on that page stops the two listeners from
                // bouncing a change back and forth.
                if (!mRemoving && follower.getCurrentItem() != position) {
                    follower.setCurrentItem(position);
                }
            }
        });
    }

    /** The side pages take a third of the width each */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // For a width of 900, the padding is 300 on each side, so the current avatar fills the
        // middle 300 and a neighbour shows in each side.
        mAvatarPager.setPadding(w / 3, 0, w / 3, 0);
    }

    /** Builds the pages anew when the set of accounts differs from the one shown */
    public void loadAccountsIfNeeded(Set<IAccount> accounts) {
        Set<String> names = new HashSet<String>();
        for (IAccount account : accounts) {
            names.add(account.getAccountName());
        }
        // The first call always loads, since mLoadedNames starts null. An unchanged name set keeps
        // the pages, even if other account data changed.
        if (names.equals(mLoadedNames)) {
            return;
        }
        mLoadedNames = names;
        // Both adapters share this one list, so a position means the same account in both pagers.
        // The context must be a ManageAccountsActivity here and a FragmentActivity below.
        mItems = new ManageAccountsItems(accounts,
                AccountManager.getInstance(getContext()).getCurrentActiveAccount(),
                ((ManageAccountsActivity) getContext()).shouldHideAddAccountsCard());
        FragmentActivity host = (FragmentActivity) getContext();
        mAvatarAdapter = new ManageAccountsAvatarAdapter(host.getSupportFragmentManager(), mItems);
        mDetailsAdapter = new ManageAccountsDetailsAdapter(host.getSupportFragmentManager(), mItems);
        mAvatarPager.setAdapter(mAvatarAdapter);
        mDetailsPager.setAdapter(mDetailsAdapter);
    }

    public void setCurrentItem(String accountName) {
        if (mItems != null) {
            int position = mItems.getPosition(accountName);
            if (position >= 0) {
                // Only the details pager is moved; the avatar pager follows through its listener.
                // An unknown name, or no items yet, leaves the page as is.
                mDetailsPager.setCurrentItem(position);
            }
        }
    }

    public void setCurrentItemToFirstAccount() {
        if (mItems != null) {
            mDetailsPager.setCurrentItem(mItems.getFirstAccountPosition());
        }
    }

    /** The account of the current page; null on the add-account page */
    public IAccount getCurrentAccount() {
        return mItems == null ? null : mItems.getAccountAtPosition(mDetailsPager.getCurrentItem());
    }

    public void removePage(String accountName) {
        if (mItems == null) {
            return;
        }
        int position = mItems.getPosition(accountName);
        if (position >= 0) {
            mItems.remove(position);
            // Dropping the name keeps mLoadedNames equal to the remaining accounts, so a later
            // load of that set does not rebuild.
            mLoadedNames.remove(accountName);
            // The flag brackets both notifications, so page changes they cause are not copied to
            // the other pager.
            mRemoving = true;
            mAvatarAdapter.notifyDataSetChanged();
            mDetailsAdapter.notifyDataSetChanged();
            mRemoving = false;
        }
    }

    /** Fades the details out, then removes the account's pages */
    public void animateRemovePage(final String accountName) {
        mDetailsPager.animate().alpha(0f).withEndAction(new Runnable() {
            @Override
            public void run() {
                removePage(accountName);
                // Alpha returns to 1 after the removal, so the page that takes its place is
                // visible.
                mDetailsPager.setAlpha(1f);
            }
        });
    }

    public void setPageScrollEnabled(boolean enabled) {
        mScrollEnabled = enabled;
    }
}
