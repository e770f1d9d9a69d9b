/*
 * Draws the add-account page of the avatar pager using the avatar layout, with the change-avatar
 * indicator hidden and an add orb in place of a photo. A tap on the orb is passed to the host
 * activity through AddAccountActionable. onAttach has to run before onCreateView, because it sets
 * both the callback and the accessibility manager that onCreateView uses.
 */
package com.yahoo.mobile.client.share.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;

import com.yahoo.mobile.client.android.libs.account.R;

/**
 * Add Account view within the Avatar ViewPager.
 */
public class ManageAccountsAddAccountAvatarFragment extends AccountBaseFragment implements View.OnClickListener {

    private AddAccountActionable mCallback;
    private AccessibilityManager mAccessibilityManager;

    /**
     * The host activity must implement AddAccountActionable. A failed cast is thrown again with
     * the activity's name in the message.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mAccessibilityManager = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);

        try {
            mCallback = (AddAccountActionable) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AddAccountActionable");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.manage_accounts_avatar_fragment, container, false);

        rootView.findViewById(R.id.account_change_avatar_indicator).setVisibility(View.GONE);
        ImageView addImageView = (ImageView) rootView.findViewById(R.id.account_img_avatar);
        addImageView.setContentDescription(mAppContext.getString(R.string.account_sso_add));
        addImageView.setImageDrawable(mAppContext.getResources().getDrawable(R.drawable.yahoo_account_add_account_orb_stateful));

        addImageView.setOnClickListener(this);
        // When accessibility is on, the root view is made focusable in touch mode so it can take
        // focus.
        if (mAccessibilityManager.isEnabled()) {
            rootView.setFocusableInTouchMode(true);
        }
        return rootView;
    }

    @Override
    public void onClick(View view) {
        mCallback.addAccount();
    }

    /**
     * Activities that require an "Add Account" button in a pager view must implement this interface.
     */
    public interface AddAccountActionable {
        void addAccount();
    }
}
