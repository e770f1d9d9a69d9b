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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * Sign-up through the SDK's registration screen against the sign-in stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        StandInServer.start();
        TestAccounts.forgetSdk();
    }

    @Test
    public void signUpRegistersTheUserAndSignsThemIn() throws Exception {
        final AccountManager am = AccountManager.getInstance(mApp);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        am.signUp(host);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(922, started.requestCode);
        assertEquals(0, started.intent.getIntExtra("request_code", -1));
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
    public void withoutNetworkTheScreenSaysSo() throws Exception {
        AccountManager.getInstance(mApp);
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        Robolectric.buildActivity(SignUpActivity.class).setup();

        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.account_no_internet_connection),
                ((TextView) alert.findViewById(R.id.account_custom_dialog_message)).getText().toString());
    }
}
