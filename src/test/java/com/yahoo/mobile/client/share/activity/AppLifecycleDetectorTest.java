/*
 * Tests what happens when an activity comes up while an account holds a pending Account Key
 * request. pendingRequest signs in, stores a server-made request on the account, then calls
 * forgetSdk and creates a fresh AccountManager, so the request reaches it only through the
 * account. Building any activity then brings the foreground check. A live request shows a snackbar
 * that opens the authorization page. An expired one is cleared and acknowledged through
 * AccountKeyAuthService with timeout set.
 */
package com.yahoo.mobile.client.share.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.account.TestAccounts;
import com.yahoo.mobile.client.share.accountmanager.service.AccountKeyAuthService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/**
 * The app coming to the foreground: an account's pending Account Key request shows in the app
 * (an expired one is dropped and acknowledged as timed out).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLifecycleDetectorTest {

    private Application mApp;
    private StandInServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = StandInServer.start();
        TestAccounts.forgetSdk();
    }

    /** Signs the user in and keeps a request on the account, as its push notification does */
    private JSONObject pendingRequest(String login, long validMillis) throws Exception {
        AccountManager am = AccountManager.getInstance(mApp);
        TestAccounts.signIn(am, login, "pw");
        // validMillis is how long the server keeps the request open; a negative value such as
        // -1000 makes it already expired when the activity comes up.
        JSONObject request = mServer.accounts.requestAccountKey(login, validMillis);
        ((AccountManager.Account) am.getAccountSynchronized(login)).updatePendingNotification(request.toString());
        // the app starts again, in the background
        TestAccounts.forgetSdk();
        // The fresh manager has only what the account stored, as after the app starts again.
        AccountManager.getInstance(mApp);
        return request;
    }

    @Test
    public void pendingRequestShowsInTheAppAndOpensTheAuthorizationPage() throws Exception {
        JSONObject request = pendingRequest("pending", 60000);

        // A plain Activity reaching the foreground is enough for the snackbar; no screen of the
        // library is involved.
        ActivityController<Activity> app = Robolectric.buildActivity(Activity.class).setup();
        Snackbar bar = SnackbarManager.getCurrentSnackbar();
        // The snackbar shows data.alert, and clicking it opens AuthorizationActivity with the
        // account id and data.auth_info.path.
        assertEquals(request.getJSONObject("data").getString("alert"), bar.getText().toString());
        bar.performClick();

        Intent opened = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(AuthorizationActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("pending", opened.getStringExtra("yid"));
        assertEquals(request.getJSONObject("data").getJSONObject("auth_info").getString("path"),
                opened.getStringExtra("path"));
        // Moving the activity to the background dismisses the snackbar; either state is accepted
        // because the dismissal may still be in progress.
        app.pause().stop();
        assertTrue(bar.isDismissed() || bar.isDimissing());
    }

    @Test
    public void expiredRequestIsDroppedAndAcknowledgedAsTimedOut() throws Exception {
        pendingRequest("pending-expired", -1000);

        Robolectric.buildActivity(Activity.class).setup();

        Snackbar bar = SnackbarManager.getCurrentSnackbar();
        // No snackbar at all, or one already dismissed, both count as nothing shown.
        assertTrue(bar == null || bar.isDismissed());
        assertNull(((AccountManager.Account) AccountManager.getInstance(mApp)
                .getAccountSynchronized("pending-expired")).getPendingNotification());
        // Started services are skipped until the ack one; it must target AccountKeyAuthService,
        // have timeout set to true and carry an ack extra.
        Intent ack = shadowOf(mApp).getNextStartedService();
        while (!"com.yahoo.android.account.auth.ack".equals(ack.getAction())) {
            ack = shadowOf(mApp).getNextStartedService();
        }
        assertEquals(AccountKeyAuthService.class.getName(), ack.getComponent().getClassName());
        assertTrue(ack.getBooleanExtra("timeout", false));
        assertNotEquals(null, ack.getStringExtra("ack"));
    }
}
