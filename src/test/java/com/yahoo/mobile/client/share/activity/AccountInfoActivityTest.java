/*
 * Tests the account info screen for a signed-in account. The first test waits for the groups list
 * to fill, reads each row's text in order, clicks the Password row and checks the view intent it
 * starts, then signs out through the screen. The second test clears the active network before the
 * screen is built and waits for the error dialog. Both tests start from setUp, which starts
 * StandInServer and calls TestAccounts.forgetSdk.
 */
package com.yahoo.mobile.client.share.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yahoo.mobile.client.android.libs.account.R;
import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.account.TestAccounts;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * The account info screen: the account's name and the info groups the login service keeps for it,
 * their pages, and sign-out.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountInfoActivityTest {

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        StandInServer.start();
        TestAccounts.forgetSdk();
    }

    @Test
    public void infoScreenShowsTheAccountsGroupsAndSignsOut() throws Exception {
        final AccountManager am = AccountManager.getInstance(mApp);
        // signIn returns the account id that the start intent needs and that the sign-out check
        // reads back.
        final String yid = TestAccounts.signIn(am, "info", "pw");

        final AccountInfoActivity screen = Robolectric.buildActivity(AccountInfoActivity.class,
                AccountInfoActivity.getStartIntent(mApp, yid)).setup().get();
        final LinearLayout groups = (LinearLayout) screen.findViewById(R.id.account_info_groups);
        // The rows arrive after setup returns, so the test polls until at least one child is
        // present.
        TestAccounts.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return groups.getChildCount() > 0;
            }
        });

        assertEquals("info", ((TextView) screen.findViewById(R.id.account_info_name)).getText().toString());
        List<String> rows = new ArrayList<String>();
        View security = null;
        // Headers and items are flat TextView children of one list; the Password row is picked by
        // its text, which sits at index 4 in the asserted order.
        for (int i = 0; i < groups.getChildCount(); i++) {
            rows.add(((TextView) groups.getChildAt(i)).getText().toString());
            if ("Password".equals(rows.get(i))) {
                security = groups.getChildAt(i);
            }
        }
        assertEquals("[Personal info, Name, Member since, Security, Password, Recent activity]", rows.toString());
        // Clicking the Password item starts an ACTION_VIEW intent for the security page address
        // rather than an in-app screen.
        security.performClick();
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://login.yahoo.com/account/security", page.getDataString());

        // The screen finishes after the sign-out completes, so the test polls; afterwards the
        // account is still returned by the manager, but isLoggedIn is false.
        screen.findViewById(R.id.account_info_sign_out).performClick();
        TestAccounts.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        assertFalse(am.getAccountSynchronized(yid).isLoggedIn());
    }

    @Test
    public void withoutNetworkTheGroupsFailWithTheTransportError() throws Exception {
        String yid = TestAccounts.signIn(AccountManager.getInstance(mApp), "info-offline", "pw");
        // With no active network info, the device looks offline before the screen starts, so the
        // groups request fails.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        Robolectric.buildActivity(AccountInfoActivity.class, AccountInfoActivity.getStartIntent(mApp, yid)).setup();
        TestAccounts.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });

        // The latest dialog is the screen's custom alert, and its message view holds the error
        // text.
        Dialog alert = ShadowDialog.getLatestDialog();
        // every failure of the groups request is told as the transport error (2200)
        assertEquals(mApp.getString(R.string.account_login_transport_error),
                ((TextView) alert.findViewById(R.id.account_custom_dialog_message)).getText().toString());
    }
}
