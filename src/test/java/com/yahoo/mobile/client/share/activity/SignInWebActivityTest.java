/*
 * Drives AccountManager.signIn from a bare Robolectric host activity, completes the web sign-in
 * screen through the TestAccounts helpers against a StandInServer, and then checks what the
 * listener, the account store and the server each saw. The anonymous listener writes its outcome
 * into mResult as a prefixed string. awaitResult polls until that string is set, so each test
 * calls signIn and finishes the screen before it waits. setUp starts the server and calls
 * TestAccounts.forgetSdk before every test. lastCredentialsRequest reads the body of the newest
 * credentials exchange the server recorded, so a test can inspect what the SDK sent.
 */
package com.yahoo.mobile.client.share.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.account.IAccountLoginListener;
import com.yahoo.mobile.client.share.account.TestAccounts;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServer;

/**
 * Sign-in through the SDK's web sign-in screen against the sign-in stand-in: the listener learns
 * the result.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInWebActivityTest {

    private Application mApp;
    private StandInServer mServer;
    /**
     * Holds the outcome as text, for example "success signin-web" or "failure <code> <message>".
     * It is null until a callback runs, and awaitResult waits for that change.
     */
    private final String[] mResult = new String[1];
    /**
     * Each callback uses its own prefix ("success", "auto", "failure"), so an assertion on the
     * string also shows which callback fired.
     */
    private final IAccountLoginListener mListener = new IAccountLoginListener() {
        @Override
        public void onLoginSuccess(String yid) {
            mResult[0] = "success " + yid;
        }

        @Override
        public void onAutoLoginSuccess(String yid) {
            mResult[0] = "auto " + yid;
        }

        @Override
        public void onLoginFailure(int errorCode, String errorMessage) {
            mResult[0] = "failure " + errorCode + " " + errorMessage;
        }
    };

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // The server is kept so that lastCredentialsRequest can read the requests it recorded.
        mServer = StandInServer.start();
        TestAccounts.forgetSdk();
    }

    @Test
    public void signInExchangesTheSlccAndTellsTheListener() throws Exception {
        AccountManager am = AccountManager.getInstance(mApp);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        am.signIn(host, null, null, mListener);
        // The sign-in screen must be started for a result, and the test pins its request code to
        // 921.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(921, started.requestCode);
        // postSignInForm returns the URL that the page hands back after a good password (and null
        // after a wrong one). completeWebSignIn feeds that URL to the screen started by the
        // intent.
        ActivityController<SignInWebActivity> screen = TestAccounts.completeWebSignIn(started.intent,
                TestAccounts.postSignInForm("signin-web", "pw1"));
        // The asserts below run only after a callback has set mResult.
        awaitResult();

        assertEquals("success signin-web", mResult[0]);
        assertEquals("signin-web", am.getCurrentActiveAccount());
        assertTrue(am.getAccountSynchronized("signin-web").isLoggedIn());
        assertTrue(screen.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        // The finished screen returns RESULT_OK and puts the signed-in yid in the "account_yid"
        // extra.
        assertEquals("signin-web", shadowOf(screen.get()).getResultIntent().getStringExtra("account_yid"));
        // The exchange body is JSON carrying the slcc, the app source, a pushDevice object and a
        // signals object with devstate.
        JSONObject exchange = lastCredentialsRequest();
        assertTrue(exchange.has("slcc"));
        assertEquals("presto", exchange.getString("appsrc"));
        assertNotNull(exchange.getJSONObject("pushDevice").getString("deviceId"));
        assertEquals("android", exchange.getJSONObject("pushDevice").getString("deviceType"));
        assertTrue(exchange.getJSONObject("signals").has("devstate"));
        boolean broadcast = false;
        // The OR keeps the flag true once a signed-in broadcast is seen, whatever other broadcasts
        // come after it.
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            broadcast |= "com.yahoo.android.account.signed.in".equals(intent.getAction());
        }
        assertTrue(broadcast);
    }

    @Test
    public void refusedSlccReachesLoginFailure() throws Exception {
        AccountManager am = AccountManager.getInstance(mApp);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        am.signIn(host, null, null, mListener);
        // Skips the form and sends the screen straight to the handoff URL with an slcc the server
        // never issued, so the credentials exchange is refused.
        TestAccounts.completeWebSignIn(shadowOf(host).getNextStartedActivity(),
                BaseWebViewActivity.getHandoffUrl() + "?slcc=never-issued");
        awaitResult();

        // Passing mResult as the message shows the actual outcome if it is not a failure with code
        // 1242.
        assertTrue(mResult[0], mResult[0].startsWith("failure 1242 "));
        assertNull(am.getCurrentActiveAccount());
        // With no stored account, getAllAccounts is expected to return null rather than an empty
        // list.
        assertNull(am.getAllAccounts());
    }

    @Test
    public void wrongPasswordIsRefusedByThePage() throws Exception {
        assertNotNull(TestAccounts.postSignInForm("signin-pw", "right"));
        // postSignInForm returns null when the page refuses the password.
        assertNull(TestAccounts.postSignInForm("signin-pw", "wrong"));
    }

    private JSONObject lastCredentialsRequest() throws Exception {
        // Only requests made to the sign-in host are searched.
        List<StandInServer.Request> requests = mServer.received("login.yahoo.com");
        // Walks backwards, so the most recent credentials request is returned when there are
        // several. It returns null when none was recorded.
        for (int i = requests.size() - 1; i >= 0; i--) {
            if ("/auth/2.0/credentials".equals(requests.get(i).path)) {
                return new JSONObject(new String(requests.get(i).body, "UTF-8"));
            }
        }
        return null;
    }

    private void awaitResult() throws Exception {
        // TestAccounts.await polls the callable until it returns true.
        TestAccounts.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mResult[0] != null;
            }
        });
    }
}
