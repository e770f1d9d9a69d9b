/*
 * Exercises the account list screen under Robolectric: accounts are signed in through
 * TestAccounts, and the activity is opened from its own start intent. Rows are fetched by adapter
 * position after a forced layout. Position 0 holds the header, the accounts follow from 1, and the
 * add row comes after the last account, so with two accounts it is at 3. Tests click rows,
 * switches and buttons, then check the intents started, the dialogs shown and the account store.
 */
package com.yahoo.mobile.client.share.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.yahoo.mobile.client.android.libs.account.R;
import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.account.TestAccounts;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * The manage-accounts list: a row per account with its switch and info button, an add row, and an
 * edit mode whose remove button (shown with a tool tip) removes the account.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageAccountsListActivityTest {

    private Application mApp;
    private AccountManager mAccounts;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        StandInServer.start();
        TestAccounts.forgetSdk();
        mAccounts = AccountManager.getInstance(mApp);
    }

    private ManageAccountsListActivity open() {
        // Pops, one per condition check, any starts left behind by the sign-ins, so the screen's
        // own starts are read without them.
        while (shadowOf(mApp).getNextStartedActivityForResult() != null) {
            continue;
        }
        return Robolectric.buildActivity(ManageAccountsListActivity.class,
                ManageAccountsListActivity.getStartIntent(mApp)).setup().get();
    }

    /** The row at the position, laid out as on a phone screen */
    private static View row(ManageAccountsListActivity screen, int position) {
        // A RecyclerView binds holders only during layout. So the list is measured and laid out at
        // 480 by 800, and the main looper is idled, before the holder is requested.
        // findViewHolderForAdapterPosition gives null for a position not laid out, and the
        // itemView access then throws.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.account_recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowTheAccountsAndTurningOneOffSignsItOut() throws Exception {
        TestAccounts.signIn(mAccounts, "list-b", "pw");
        TestAccounts.signIn(mAccounts, "list-a", "pw");
        ManageAccountsListActivity screen = open();

        // row is called again for each check, so every lookup follows a fresh layout.
        assertEquals("list-a", text(row(screen, 1), R.id.account_display_name));
        assertEquals("list-b", text(row(screen, 2), R.id.account_display_name));
        row(screen, 1).findViewById(R.id.account_info).performClick();
        Intent info = shadowOf(screen).getNextStartedActivity();
        assertEquals(AccountInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("list-a", info.getStringExtra("account_name"));
        // Row 3, after the two accounts, is the add row. Clicking it starts the web sign-in for
        // result with request code 921.
        row(screen, 3).performClick();
        ShadowActivity.IntentForResult add = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(921, add.requestCode);
        assertEquals(SignInWebActivity.class.getName(), add.intent.getComponent().getClassName());

        // turning list-b off asks first (accounts are protected by default), then signs it out
        SwitchCompat toggle = (SwitchCompat) row(screen, 2).findViewById(R.id.account_state_toggle);
        // Button one of the confirmation dialog confirms. The checks below follow without any
        // wait, so the account must already be disabled and signed out.
        toggle.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.account_custom_dialog_button_one).performClick();

        // Cast to the manager's Account class to read isEnabled.
        AccountManager.Account b = (AccountManager.Account) mAccounts.getAccountSynchronized("list-b");
        assertFalse(b.isEnabled());
        assertFalse(b.isLoggedIn());
        assertFalse(toggle.isChecked());
        assertTrue(mAccounts.getAccountSynchronized("list-a").isLoggedIn());
    }

    @Test
    public void editModeRemovesTheAccountWithTheToolTipShown() throws Exception {
        TestAccounts.signIn(mAccounts, "list-remove", "pw");
        final ManageAccountsListActivity screen = open();
        row(screen, 1);

        // The menu item with id 1 is the one the assertions below treat as entering edit mode: the
        // header text changes and the remove button shows.
        screen.onOptionsItemSelected(new RoboMenuItem(1));
        View account = row(screen, 1);

        assertEquals(mApp.getString(R.string.yahoo_account_manage_accounts_edit_mode_header),
                text(row(screen, 0), R.id.account_manage_accounts_header));
        assertEquals(View.VISIBLE, account.findViewById(R.id.account_remove).getVisibility());
        // The latest popup window the app showed is the tool tip. It is kept so the test can check
        // that it closed after the removal.
        PopupWindow tip = shadowOf(mApp).getLatestPopupWindow();
        assertTrue(tip.isShowing());
        // Removing the only account finishes the screen, and the tip is expected to be dismissed
        // with it.
        account.findViewById(R.id.account_remove).performClick();
        TestAccounts.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });

        assertFalse(tip.isShowing());
        assertFalse(mAccounts.getAccountSynchronized("list-remove").isLoggedIn());
    }
}
