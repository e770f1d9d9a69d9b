/*
 * Lists the device's accounts, after the filter from the intent extras, with a last row for adding
 * one, and signs in the chosen account. An account with cookies becomes active at once, one with a
 * token uses a single-tap login, and any other account or the add row opens the web sign-in under
 * request code 921. A successful web sign-in result is passed back unchanged. Backing out reports
 * a cancelled login to the listener when one is to be notified.
 */
package com.yahoo.mobile.client.share.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.yahoo.mobile.client.android.libs.account.R;
import com.yahoo.mobile.client.share.account.AccountBroadcasts;
import com.yahoo.mobile.client.share.account.AccountLoginTask;
import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.account.IAccount;
import com.yahoo.mobile.client.share.account.IAccountLoginListener;
import com.yahoo.mobile.client.share.accountmanager.AccountFilter;
import com.yahoo.mobile.client.share.accountmanager.AccountUtils;
import com.yahoo.mobile.client.share.accountmanager.intent.SignInIntentBuilder;
import com.yahoo.mobile.client.share.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Account chooser: signs in with one of the device's accounts (its cookies, else its token, else
 * the web sign-in for it) or adds another through the web sign-in. With "account_yid" it signs in
 * that account at once. Ends with RESULT_OK and "account_yid".
 */
public class SSOActivity extends BaseLoginActivity {

    /**
     * Accounts in row order: row i of the list is mAccounts.get(i), and the add row comes after
     * them. The list is rebuilt on each initializeFields call.
     */
    private final List<IAccount> mAccounts = new ArrayList<IAccount>();

    @Override
    protected void setActivityContentView() {
        setContentView(R.layout.account_list);
    }

    @Override
    protected void initializeLayout() {
        // With auto sign-in, the account named by mYid is signed in straight away, without waiting
        // for a tap.
        if (mAutoSignIn) {
            signInWith(mAccountManager.getAccountSynchronized(mYid));
        }
    }

    @Override
    protected void initializeFields() {
        mAccounts.clear();
        Set<IAccount> accounts = mAccountManager.getAllAccounts();
        if (!Util.isEmpty(accounts)) {
            // The filter is applied to the fetched set itself, before its accounts are copied into
            // mAccounts.
            AccountFilter.getFromIntentExtras(getIntent().getExtras()).filter(accounts);
            mAccounts.addAll(accounts);
        }
        List<String> rows = new ArrayList<String>();
        for (IAccount account : mAccounts) {
            rows.add(AccountUtils.getDisplayName(account));
        }
        rows.add(getString(R.string.account_sso_add));
        ListView list = (ListView) findViewById(R.id.account_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions below the account count are account rows; the one position left is the
                // add row, which opens the web sign-in with no name filled in. With 2 accounts,
                // position 2 is the add row.
                if (position < mAccounts.size()) {
                    signInWith(mAccounts.get(position));
                } else {
                    startWebSignIn(null);
                }
            }
        });
    }

    /** Cookies: it becomes the active account; a token: one-tap sign-in; else the web page */
    private void signInWith(IAccount account) {
        mYid = account.getUserName();
        if (account.isLoggedIn()) {
            // Order kept: make the account active, broadcast the sign-in, notify the callback
            // manager, tell the listener if asked, and only then finish through onLoginSuccess.
            mAccountManager.setCurrentActiveAccount(account.getYID());
            AccountBroadcasts.sendLocalBroadcast(this,
                    new AccountBroadcasts.SignInBroadcastBuilder(account.getUserName()).build());
            mAccountManager.getCallbackManager().notify(0);
            if (shouldNotifiyListener()) {
                mAccountManager.notifyListenerAccountLoggedIn(account.getYID(), false,
                        mAccountManager.getLoginListener());
            }
            onLoginSuccess(account.getYID());
        } else if (!Util.isEmpty(((AccountManager.Account) account).getToken())) {
            doLogin(null, AccountLoginTask.LoginMethod.SINGLETAP);
        } else {
            startWebSignIn(account.getUserName());
        }
    }

    private void startWebSignIn(String userName) {
        SignInIntentBuilder builder = new SignInIntentBuilder(this);
        if (!Util.isEmpty(userName)) {
            builder.setEmailAddress(userName);
        }
        Intent intent = builder.build();
        intent.putExtra("launched_by_sso", true);
        // The caller's notify_listener flag is passed on unchanged, and is false when absent.
        intent.putExtra("notify_listener", getIntent().getBooleanExtra("notify_listener", false));
        startActivityForResult(intent, 921);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a successful result of the web sign-in started above becomes this activity's own
        // result; anything else goes to the base class.
        if (requestCode == 921 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, intent);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onLoginError(int errorCode, String errorDesc) {
        AlertUtils.showNetworkErrorDialog(this, errorCode, errorDesc);
    }

    @Override
    public void onBackPressed() {
        // The listener is told of the cancel with code 102 and then reset, before the activity
        // closes.
        if (shouldNotifiyListener()) {
            IAccountLoginListener listener = mAccountManager.getLoginListener();
            listener.onLoginFailure(102, getString(R.string.account_login_cancelled));
            mAccountManager.resetLoginListener();
        }
        super.onBackPressed();
    }
}
