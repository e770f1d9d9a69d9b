/*
 * Exercises AccountKeyAuthService end to end. pushRequest signs a user in, asks the StandInServer
 * for an Account Key request, and replays it through the push receiver until a notification for
 * that account appears. The tests then take the intents behind the delivery acknowledgement and
 * the notification's buttons, and run each through the service by hand with run. Outcomes are read
 * back from the server's accounts records and polled with TestAccounts.await. Notifications are
 * looked up by a fixed tag plus the account id's hashCode, which has to match what the service
 * posts.
 */
package com.yahoo.mobile.client.share.accountmanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.account.TestAccounts;
import com.yahoo.mobile.client.share.activity.AuthorizationActivity;
import com.yahoo.platform.mobile.crt.service.push.MessagingSDKGCMReceiver;
import com.yahoo.platform.mobile.push.AgentHost;

import java.util.Iterator;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Account Key: a sign-in elsewhere reaches the signed-in account as a push notification with Yes
 * and No; the answer and the delivery acknowledgement go to the sign-in stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountKeyAuthServiceTest {

    /**
     * The tag the prompt is posted under; paired with the account id's hashCode as the id, it
     * picks out one account's prompt, for example getNotification(TAG,
     * "accountkey-yes".hashCode()).
     */
    private static final String TAG = "account_auth_notification_tag";

    private Application mApp;
    private StandInServer mServer;
    /**
     * This manager's shadow records posted and cancelled notifications, which is how the tests see
     * the prompt appear, change text and go away.
     */
    private NotificationManager mNotifications;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = StandInServer.start();
        TestAccounts.forgetSdk();
        AgentHost.reset();
        mNotifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Signs the user in and delivers an Account Key request to the device. */
    private String pushRequest(final String login) throws Exception {
        TestAccounts.signIn(AccountManager.getInstance(mApp), login, "pw");
        // The server builds the push payload for the login with a validity of 60000 ms; its
        // request_id is later used to look up the ack and the answer on the server.
        JSONObject notification = mServer.accounts.requestAccountKey(login, 60000);
        // what the messaging service hands the device: each part as a string extra
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Each top-level key becomes one string extra, and nested objects such as data are passed
        // as their JSON text through toString.
        for (Iterator<String> keys = notification.keys(); keys.hasNext(); ) {
            String key = keys.next();
            message.putExtra(key, notification.get(key).toString());
        }
        // sent again until the account's push subscription is in place and watched
        long end = System.currentTimeMillis() + 10000;
        // The outer loop resends the message and fails after 10 seconds. The inner loop gives each
        // send up to 20 rounds of idling the main looper with 25 ms sleeps, about half a second,
        // before resending.
        while (shadowOf(mNotifications).getNotification(TAG, login.hashCode()) == null) {
            assertTrue("Not delivered", System.currentTimeMillis() < end);
            new MessagingSDKGCMReceiver().onReceive(mApp, message);
            for (int i = 0; i < 20 && shadowOf(mNotifications).getNotification(TAG, login.hashCode()) == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
        }
        // The id sits at data.auth_info.request_id in the payload and is the key for the server's
        // ack and answer lookups.
        return notification.getJSONObject("data").getJSONObject("auth_info").getString("request_id");
    }

    /** Runs the service on the intent, as the system would on the pending intent */
    private void run(Intent intent) {
        // create() runs only onCreate; onHandleIntent is then called directly on the test thread
        // instead of going through onStartCommand.
        AccountKeyAuthService service = Robolectric.buildService(AccountKeyAuthService.class, intent).create().get();
        service.onHandleIntent(intent);
    }

    /**
     * Polls until the account's notification exists and its EXTRA_TEXT equals text; String.valueOf
     * turns a missing text into "null", so the check never throws on a missing text.
     */
    private void awaitNotification(final String yid, final String text) throws Exception {
        TestAccounts.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Notification shown = shadowOf(mNotifications).getNotification(TAG, yid.hashCode());
                return shown != null && text.equals(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
            }
        });
    }

    @Test
    public void yesFromTheNotificationApprovesTheSignInAndTheDeliveryIsAcknowledged() throws Exception {
        final String requestId = pushRequest("accountkey-yes");
        final AccountManager.Account account =
                (AccountManager.Account) AccountManager.getInstance(mApp).getAccountSynchronized("accountkey-yes");
        Notification shown = shadowOf(mNotifications).getNotification(TAG, "accountkey-yes".hashCode());
        assertEquals("Is it you signing in on another device?",
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Delivery also stores the payload on the account as its pending notification, and
        // answering Yes is expected to clear it.
        assertNotNull(account.getPendingNotification());

        // the delivery is acknowledged
        Intent ack = shadowOf(mApp).getNextStartedService();
        // Started services are popped in order, and the others are skipped until the first one
        // with the ack action appears.
        while (!"com.yahoo.android.account.auth.ack".equals(ack.getAction())) {
            ack = shadowOf(mApp).getNextStartedService();
        }
        run(ack);
        TestAccounts.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mServer.accounts.accountKeyAck(requestId) != null;
            }
        });
        // The ack arrived well within the 60000 ms validity, so the first stats entry reports
        // expired as false.
        assertFalse(mServer.accounts.accountKeyAck(requestId).getJSONArray("stats").getJSONObject(0).getBoolean("expired"));
        // the user taps Yes
        NotificationCompat.Action yes = NotificationCompat.getAction(shown, 1);
        // Action index 1 is expected to be Yes, while the other test uses index 0 as No; the
        // shadow's saved intent is what the button would start.
        assertEquals("Yes", yes.getTitle().toString());
        run(shadowOf(yes.getActionIntent()).getSavedIntent());
        TestAccounts.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mServer.accounts.accountKeyAnswer(requestId) != null;
            }
        });

        // Yes is recorded as "yes" on the server, the account's pending payload is cleared, and
        // the notification is cancelled.
        assertEquals("yes", mServer.accounts.accountKeyAnswer(requestId));
        assertNull(account.getPendingNotification());
        assertNull(shadowOf(mNotifications).getNotification(TAG, "accountkey-yes".hashCode()));
    }

    @Test
    public void aSecondAnswerShowsTheServicesMessageAndOpensTheAuthorizationPage() throws Exception {
        String requestId = pushRequest("accountkey-twice");
        Notification shown = shadowOf(mNotifications).getNotification(TAG, "accountkey-twice".hashCode());
        // The No intent is kept and run twice: the first run answers the request, and the second
        // finds it already answered.
        Intent no = shadowOf(NotificationCompat.getAction(shown, 0).getActionIntent()).getSavedIntent();
        run(no);
        awaitAnswer(requestId);

        // The second run reposts under the same id with the no-longer-open text and a content
        // intent for AuthorizationActivity, while the server still holds the first answer, "no".
        run(no);
        awaitNotification("accountkey-twice", "This sign-in request is no longer open.");

        assertEquals("no", mServer.accounts.accountKeyAnswer(requestId));
        Intent open = shadowOf(shadowOf(mNotifications).getNotification(TAG, "accountkey-twice".hashCode())
                .contentIntent).getSavedIntent();
        assertEquals(AuthorizationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("accountkey-twice", open.getStringExtra("yid"));
    }

    /**
     * Polls until the server holds any answer for the request; it runs before the second attempt
     * so that the first has been recorded by then.
     */
    private void awaitAnswer(final String requestId) throws Exception {
        TestAccounts.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mServer.accounts.accountKeyAnswer(requestId) != null;
            }
        });
    }
}
