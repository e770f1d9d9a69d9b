/*
 * Checks two manifest broadcast receivers. Each test signs an account in and sends an intent
 * guarded by the inter-app permission. It then idles the main looper so the receiver runs before
 * the assertions.
 */
package com.yahoo.mobile.client.share.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.yahoo.mobile.client.share.accountmanager.AccountUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The manifest receivers that keep this app in step with the family's other apps.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountReceiversTest {

    /**
     * Every broadcast here is sent with this permission, so only receivers holding it get the
     * intent.
     */
    private static final String PERMISSION = "com.yahoo.mobile.client.android.permissions.YAHOO_INTER_APP";

    private Application mApp;
    private AccountManager mAccountManager;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        StandInServer.start();
        TestAccounts.forgetSdk();
        mAccountManager = AccountManager.getInstance(mApp);
    }

    @Test
    public void accountModifiedElsewhereIsReadAgain() throws Exception {
        String yid = TestAccounts.signIn(mAccountManager, "modified", "pw");
        assertEquals("modified", mAccountManager.getAccountSynchronized(yid).getNickname());
        // Changes the nickname straight in the system account's user data, as another app would,
        // so the manager can learn of it only through the modified broadcast.
        android.accounts.AccountManager.get(mApp).setUserData(
                AccountUtils.findAccountInAndroidAccountMgr(mApp, yid), "nickname", "Changed elsewhere");

        mApp.sendBroadcast(new Intent("com.yahoo.android.account.modified").putExtra("yid", yid), PERMISSION);
        // Robolectric queues broadcast delivery on the main looper; idling it runs the receiver
        // now.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Changed elsewhere", mAccountManager.getAccountSynchronized(yid).getNickname());
    }

    @Test
    public void accountRemovedByAnotherAppIsNoLongerActive() throws Exception {
        String yid = TestAccounts.signIn(mAccountManager, "removed", "pw");

        // A removed notice that carries this app's own appid is ignored, and the account stays
        // active.
        mApp.sendBroadcast(new Intent("com.yahoo.android.account.removed").putExtra("yid", yid)
                .putExtra("appid", "presto"), PERMISSION);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(yid, mAccountManager.getCurrentActiveAccount());

        // The same notice from a different appid clears the active account.
        mApp.sendBroadcast(new Intent("com.yahoo.android.account.removed").putExtra("yid", yid)
                .putExtra("appid", "another-app"), PERMISSION);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(mAccountManager.getCurrentActiveAccount());
    }
}
