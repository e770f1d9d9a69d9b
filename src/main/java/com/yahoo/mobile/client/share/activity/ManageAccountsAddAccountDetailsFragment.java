/*
 * Shows two text links on the add-account details page and passes a tap on either one to the host
 * activity. "Add account" goes to addAccount and "create account" to createAccountClicked. Both go
 * through this class's own AddAccountActionable, a different type from the one of the same name in
 * the avatar fragment, which has no create method. The host activity is cast in onAttach, which
 * fails at once if the host does not implement the interface.
 */
package com.yahoo.mobile.client.share.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yahoo.mobile.client.android.libs.account.R;

/**
 * Manage Account View Details Fragment.
 * This is the add_account_button_page of the Manage Accounts view.
 */
public class ManageAccountsAddAccountDetailsFragment extends AccountBaseFragment implements View.OnClickListener {

    private AddAccountActionable mCallback;

    /**
     * The framework recreates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public ManageAccountsAddAccountDetailsFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mCallback = (AddAccountActionable) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AddAccountActionable");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.manage_accounts_add_button_details_fragment, container, false);

        TextView addAccountTxt = (TextView)rootView.findViewById(R.id.yahoo_account_txt_add_account);
        addAccountTxt.setOnClickListener(this);

        TextView createAccountTxt = (TextView)rootView.findViewById(R.id.yahoo_account_txt_create_account);
        createAccountTxt.setOnClickListener(this);

        return rootView;
    }

    /**
     * Both links share this listener and are told apart by view id; a click from any other view is
     * ignored.
     */
    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.yahoo_account_txt_add_account) {
            mCallback.addAccount();

        } else if(view.getId() == R.id.yahoo_account_txt_create_account) {
            mCallback.createAccountClicked();
        }
    }

    /**
     * Activities that need an "Add Account" button in a pager view must implement this interface.
     */
    public interface AddAccountActionable {
        void addAccount();
        void createAccountClicked();
    }
}
