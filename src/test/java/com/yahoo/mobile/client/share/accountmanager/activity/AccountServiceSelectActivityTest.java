/*
 * Drives the service-selection screen under Robolectric, with setUp registering a receiver that
 * answers the askforservices broadcast with two known services. The first test completes a web
 * sign-in launched from settings and takes the activity that sign-in starts for a result. It
 * builds the selection screen from that same intent, unchecks News, presses Done and checks the
 * selection broadcast. It then feeds a result back to the sign-in and checks that the sign-in
 * finishes. The second test builds the screen with no extras and checks that Done has no visible
 * effect.
 */
package com.yahoo.mobile.client.share.accountmanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yahoo.mobile.client.android.libs.account.R;
import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.account.TestAccounts;
import com.yahoo.mobile.client.share.activity.SignInWebActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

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
 * A sign-in from the system's account settings ends in the service selection: the services the
 * device's other apps offer are listed, and the chosen ones are told the account.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountServiceSelectActivityTest {

    /**
     * The test application; the receiver is registered on it, and its shadow records the
     * broadcasts sent through it, which is how the tests find the selection broadcast.
     */
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // The server start and TestAccounts.forgetSdk run before every test, ahead of the receiver
        // registration, so each test begins from the same setup.
        StandInServer.start();
        TestAccounts.forgetSdk();
        // another app on the device offers two services for the account
        mApp.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getResultExtras(true) creates the result bundle if there is none, so these
                // entries travel back to the sender of the ordered broadcast instead of being
                // dropped.
                Bundle services = getResultExtras(true);
                // Service ids are listed under mail_ids, and each id then has a name under
                // mail_ser_<id> and a description under mail_dec_<id>; for example, id inbox gives
                // mail_ser_inbox = Mail. Two ids are listed here, which is why the screen is
                // expected to show two rows.
                services.putStringArrayList("mail_ids", new ArrayList<String>(Arrays.asList("inbox", "news")));
                services.putString("mail_ser_inbox", "Mail");
                services.putString("mail_dec_inbox", "Your mailbox");
                services.putString("mail_ser_news", "News");
                services.putString("mail_dec_news", "Your news");
            }
        }, new IntentFilter("com.yahoo.mobile.client.share.account.askforservices"));
    }

    @Test
    public void signInFromTheSettingsTellsTheChosenServicesTheAccount() throws Exception {
        AccountManager.getInstance(mApp);
        // The account_launch_from_setting extra marks the sign-in as coming from settings; with
        // it, the sign-in goes on to start the selection screen for a result.
        Intent fromSettings = new Intent(mApp, SignInWebActivity.class).putExtra("account_launch_from_setting", true);
        final ActivityController<SignInWebActivity> signIn = TestAccounts.completeWebSignIn(fromSettings,
                TestAccounts.postSignInForm("services", "pw"));
        // The selection screen may not be started yet when completeWebSignIn returns, so the test
        // polls until the shadow records an activity started for a result.
        TestAccounts.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(signIn.get()).peekNextStartedActivityForResult() != null;
            }
        });
        ShadowActivity.IntentForResult started = shadowOf(signIn.get()).getNextStartedActivityForResult();
        // The request code is checked here because the same started intent is later passed to
        // receiveResult; the account id travels in account_yid and matches the login posted above.
        assertEquals(905, started.requestCode);
        assertEquals("services", started.intent.getStringExtra("account_yid"));

        // The screen is built from the started intent rather than a fresh one so that it keeps
        // account_yid. Idling the main looper lets work posted to the main thread run before the
        // rows are counted.
        AccountServiceSelectActivity screen = Robolectric.buildActivity(AccountServiceSelectActivity.class,
                started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout list = (LinearLayout) screen.findViewById(R.id.account_services_list);
        assertEquals(2, list.getChildCount());
        // Rows are found by their displayed name rather than by position because their order is
        // not asserted; only News is unchecked, so Mail stays selected.
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("News".equals(((TextView) list.getChildAt(i).findViewById(R.id.account_service_item_name)).getText().toString())) {
                ((CheckBox) list.getChildAt(i).findViewById(R.id.account_service_item_checkbox)).setChecked(false);
            }
        }
        screen.findViewById(R.id.account_btn_done).performClick();

        // The loop keeps the last intent with the broadcastselected action among everything the
        // application sent.
        Intent selected = null;
        for (Intent sent : shadowOf(mApp).getBroadcastIntents()) {
            if ("com.yahoo.mobile.client.share.account.broadcastselected".equals(sent.getAction())) {
                selected = sent;
            }
        }
        // Only checked services appear, each as mail_<id> with the account id as its value. Inbox
        // stayed checked, giving mail_inbox=services; news was unchecked, so mail_news is absent.
        assertEquals("services", selected.getStringExtra("mail_inbox"));
        assertFalse(selected.hasExtra("mail_news"));
        assertTrue(screen.isFinishing());
        // the sign-in ends when the selection is done
        shadowOf(signIn.get()).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(signIn.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signIn.get()).getResultCode());
    }

    @Test
    public void withoutAnAccountDoneLeavesTheScreenOpen() throws Exception {
        // No intent is given, so the screen has no account_yid. In that case Done must not finish
        // the screen, send the selection broadcast or set a result intent.
        AccountServiceSelectActivity screen = Robolectric.buildActivity(AccountServiceSelectActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        screen.findViewById(R.id.account_btn_done).performClick();

        assertFalse(screen.isFinishing());
        // Every broadcast recorded so far is checked, so this also covers anything the screen sent
        // during setup.
        for (Intent sent : shadowOf(mApp).getBroadcastIntents()) {
            assertFalse("com.yahoo.mobile.client.share.account.broadcastselected".equals(sent.getAction()));
        }
        assertNull(shadowOf(screen).getResultIntent());
    }
}
