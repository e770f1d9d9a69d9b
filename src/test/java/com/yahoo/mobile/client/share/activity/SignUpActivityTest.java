/*
 * Runs the SDK's sign-up screen under Robolectric against a StandInServer. Sign-up starts
 * SignUpActivity from a host activity, completes its page by posting the create form through
 * TestAccounts, and waits for a finish that returns the new account's yid. The upgrade test signs
 * an account in, signs it out and flags it on the server. It then shows that a one-tap sign-in
 * through AccountViewController starts the same screen, and that the handoff URL, given to its
 * WebView client, signs the account back in. A third test checks the no-network dialog.
 */
package com.yahoo.mobile.client.share.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.yahoo.mobile.client.android.libs.account.R;
import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.account.AccountViewController;
import com.yahoo.mobile.client.share.account.TestAccounts;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * Sign-up and account upgrade through the SDK's registration screen against the sign-in stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {

    private Application mApp;
    private StandInServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = StandInServer.start();
        TestAccounts.forgetSdk();
    }

    @Test
    public void signUpRegistersTheUserAndSignsThemIn() throws Exception {
        final AccountManager am = AccountManager.getInstance(mApp);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        // signUp starts the screen for result with request code 922 and a request_code extra of 0.
        // The upgrade path below uses the same request code with the extra 2.
        am.signUp(host);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(922, started.requestCode);
        assertEquals(0, started.intent.getIntExtra("request_code", -1));
        // The screen is built from the started intent and handed the result of posting the create
        // form for "signup-new". The test then polls until it finishes.
        final ActivityController<SignUpActivity> screen = TestAccounts.completeWebPage(SignUpActivity.class,
                started.intent, TestAccounts.postForm("/account/create", "signup-new", "pw"));
        TestAccounts.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.get().isFinishing();
            }
        });

        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        assertEquals("signup-new", shadowOf(screen.get()).getResultIntent().getStringExtra("account_yid"));
        assertEquals("signup-new", am.getCurrentActiveAccount());
        assertTrue(am.getAccountSynchronized("signup-new").isLoggedIn());
        // the name is taken now
        assertNull(TestAccounts.postForm("/account/create", "signup-new", "pw2"));
    }

    @Test
    public void accountFlaggedForMigrationIsUpgradedOnTheUpgradePage() throws Exception {
        final AccountManager am = AccountManager.getInstance(mApp);
        String yid = TestAccounts.signIn(am, "signup-upgrade", "pw");
        am.signOut(yid, true, 1);
        mServer.accounts.flagForMigration(yid);
        final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Pops the starts the sign-in left on the host, so the peek below sees only the start made
        // by loginWithAccount.
        while (shadowOf(host).getNextStartedActivityForResult() != null) {
            continue;
        }

        // the one-tap sign-in with the token is sent to the upgrade
        new AccountViewController(am).loginWithAccount(host, am.getAccountSynchronized(yid), null);
        // The start comes later, so the test peeks without popping until one appears, and pops it
        // only after the wait.
        TestAccounts.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(host).peekNextStartedActivityForResult() != null;
            }
        });
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(922, started.requestCode);
        assertEquals(2, started.intent.getIntExtra("request_code", -1));
        final ActivityController<SignUpActivity> screen = Robolectric.buildActivity(SignUpActivity.class,
                started.intent).setup();
        // the upgrade page, posted with the provisional session the screen gave the WebView
        String done = TestAccounts.submit("https://login.yahoo.com/account/upgrade",
                CookieManager.getInstance().getCookie("yahoo.com"), ".done", BaseWebViewActivity.getHandoffUrl());
        // done is the URL returned by posting the upgrade form with the screen's yahoo.com cookie
        // and the handoff URL as ".done". Robolectric's WebView loads no pages, so calling the
        // client's shouldOverrideUrlLoading with done stands for the WebView navigating there.
        WebView web = (WebView) screen.get().findViewById(R.id.account_webview);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, done);
        TestAccounts.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.get().isFinishing();
            }
        });

        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        assertTrue(am.getAccountSynchronized(yid).isLoggedIn());
    }

    @Test
    public void withoutNetworkTheScreenSaysSo() throws Exception {
        AccountManager.getInstance(mApp);
        // Null active network info makes the device report no network. The dialog is expected
        // right after setup, with no wait.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        Robolectric.buildActivity(SignUpActivity.class).setup();

        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.account_no_internet_connection),
                ((TextView) alert.findViewById(R.id.account_custom_dialog_message)).getText().toString());
    }
}
