/*
 * Exercises AccountViewController on an AccountManager whose accounts are signed in through
 * TestAccounts' web sign-in against the StandInServer. Each test starts from forgotten SDK
 * singletons and a plain Robolectric host activity, and every callback writes into one shared
 * result slot. The tests check the account list's order, switching and one-tap sign-in, the
 * screens the controller starts on the host, and how an avatar edit ends with no network.
 */
package com.yahoo.mobile.client.share.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.yahoo.mobile.client.android.libs.account.R;
import com.yahoo.mobile.client.share.activity.AccountInfoActivity;
import com.yahoo.mobile.client.share.activity.AuthorizationActivity;
import com.yahoo.mobile.client.share.activity.ManageAccountsListActivity;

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
 * The view controller the account views are built on: the account list, switching and one-tap
 * sign-in, the account screens it opens and the avatar edit.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountViewControllerTest {

    private Application mApp;
    private Activity mHost;
    /**
     * One-element array so the anonymous listeners can write the outcome. It stays null until a
     * callback fires, which is what the one-tap test waits on.
     */
    private final String[] mResult = new String[1];
    private final AccountViewController.AccountLoginListener mListener = new AccountViewController.AccountLoginListener() {
        @Override
        public void onLoginSuccess() {
            mResult[0] = "success";
        }

        @Override
        public void onLoginFailure() {
            mResult[0] = "failure";
        }
    };

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        StandInServer.start();
        // Clearing the SDK singletons makes AccountManager.getInstance below build a new manager
        // for this test rather than reuse one made by an earlier test.
        TestAccounts.forgetSdk();
        mHost = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void listStartsWithTheActiveAccountAndSwitchingOpensTheAccountsScreens() throws Exception {
        AccountManager am = AccountManager.getInstance(mApp);
        // vc-b is signed in first and vc-a last, so vc-a is the active account and is expected at
        // the head of the list.
        TestAccounts.signIn(am, "vc-b", "pw");
        TestAccounts.signIn(am, "vc-a", "pw");
        AccountViewController controller = new AccountViewController(am);

        List<IAccount> accounts = controller.getAccountList();
        assertEquals("vc-a", accounts.get(0).getUserName());
        assertEquals("vc-b", accounts.get(1).getUserName());
        // No await follows, so switching to an already signed-in account must call the listener
        // before loginWithAccount returns.
        controller.loginWithAccount(mHost, accounts.get(1), mListener);
        assertEquals("success", mResult[0]);
        assertEquals("vc-b", am.getCurrentActiveAccount());
        // The list is read again after the switch, and the newly active vc-b now comes first.
        assertEquals("vc-b", controller.getAccountList().get(0).getUserName());

        controller.manageAccounts(mHost);
        assertEquals(ManageAccountsListActivity.class.getName(), startedScreen().getComponent().getClassName());
        controller.accountInfo(mHost, "vc-a");
        Intent info = startedScreen();
        assertEquals(AccountInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("vc-a", info.getStringExtra("account_name"));
        // accounts still holds the snapshot taken before the switch, so index 0 here is vc-a.
        controller.accountKey(mHost, accounts.get(0));
        assertEquals(AuthorizationActivity.class.getName(), startedScreen().getComponent().getClassName());
    }

    @Test
    public void signedOutAccountWithItsTokenSignsInWithOneTap() throws Exception {
        final AccountManager am = AccountManager.getInstance(mApp);
        String yid = TestAccounts.signIn(am, "vc-onetap", "pw");
        // The account stays known to the manager but now reports not logged in, which is the case
        // one-tap sign-in handles.
        am.signOut(yid, true, 1);
        assertFalse(am.getAccountSynchronized(yid).isLoggedIn());

        new AccountViewController(am).loginWithAccount(mHost, am.getAccountSynchronized(yid), mListener);
        // Unlike the switch above, this sign-in finishes asynchronously, so the main looper is run
        // until a callback fills mResult.
        TestAccounts.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mResult[0] != null;
            }
        });

        assertEquals("success", mResult[0]);
        assertTrue(am.getAccountSynchronized(yid).isLoggedIn());
    }

    @Test
    public void avatarEditWithoutNetworkIsCancelledAndSaysSo() throws Exception {
        AccountManager am = AccountManager.getInstance(mApp);
        String yid = TestAccounts.signIn(am, "vc-avatar", "pw");
        // With no active network info the device looks offline to the avatar edit.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        new AccountViewController(am).updateAvatar(mHost, am.getAccountSynchronized(yid), new IAvatarChangeListener() {
            @Override
            public void onUpdateAvatarStarted() {
                mResult[0] = "started";
            }

            @Override
            public void onUpdateAvatarDone(Bitmap avatar) {
                mResult[0] = "done";
            }

            @Override
            public void onUpdateAvatarCancelled() {
                mResult[0] = "cancelled";
            }
        });

        // Each callback overwrites the slot, so this shows only that cancel was the last call and
        // that it came before updateAvatar returned.
        assertEquals("cancelled", mResult[0]);
        assertEquals(mApp.getString(R.string.account_no_internet_connection), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.account_custom_dialog_message)).getText().toString());
    }

    /**
     * Each call takes the next intent the host started, in order, so the three calls above match
     * manageAccounts, accountInfo and accountKey in turn.
     */
    private Intent startedScreen() {
        return shadowOf(mHost).getNextStartedActivity();
    }
}
