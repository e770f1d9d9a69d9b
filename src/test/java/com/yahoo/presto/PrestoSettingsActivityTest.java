/*
 * Builds PrestoSettingsActivity in setUp for a user signed in by TestHost and checks each control.
 * These include the notification toggle with its confirmation dialog and its effect on a pushed
 * bot message, the location toggle and its permission flow, the links to credits, feedback, terms,
 * privacy and the accounts screen, and back navigation. startedServices drains Robolectric's
 * record of started services. setUp calls it once to throw away services started during setup, so
 * later calls return only what a test step started, such as the FCM unregister and register
 * intents.
 */
package com.yahoo.presto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ToggleButton;

import com.google.firebase.messaging.RemoteMessage;
import com.yahoo.mobile.client.android.libs.feedback.UserFeedbackActivity;
import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.activity.ManageAccountsActivity;
import com.yahoo.presto.data.PrestoConversation;
import com.yahoo.presto.db.DatabaseUtil;
import com.yahoo.presto.firebase.PrestoFCMMessagingService;
import com.yahoo.presto.utils.AccountUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen (from the main screen's toolbar) of a signed-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class PrestoSettingsActivityTest {

    /**
     * Tests append UNREGISTER or REGISTER to this prefix to match FCM service intents.
     */
    private static final String FCM_ACTION = "com.yahoo.presto.firebase.action.";

    private Application mApp;
    private String mYid;
    /**
     * The controller is kept so a test can drive the lifecycle, as the account switch test does
     * with pause.
     */
    private ActivityController<PrestoSettingsActivity> mController;
    private PrestoSettingsActivity mSettings;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mYid = TestHost.signIn("settings");
        mController = Robolectric.buildActivity(PrestoSettingsActivity.class).setup();
        mSettings = mController.get();
        // Discards services started during sign-in and setup.
        startedServices();
    }

    @Test
    public void hidingNotificationsIsConfirmedAndSilencesBotMessages() throws Exception {
        ToggleButton toggle = (ToggleButton) mSettings.findViewById(R.id.settingsNotificationToggleButton);
        // A freshly signed-in user starts with notifications on.
        assertTrue(toggle.isChecked());
        toggle.performClick();
        // Turning notifications off asks for confirmation first. Only the positive button turns
        // them off.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(toggle.isChecked());
        assertFalse(AccountUtils.getNotificationStatus(mApp));

        PrestoConversation conversation = new PrestoConversation();
        conversation.setConversationId("settings-chat");
        conversation.setUserId(mYid);
        // The stored conversation has the weather bot and the user as participants, and its id
        // matches the push "channel", so the message can be stored.
        conversation.addBotParticipant("weather");
        conversation.addParticipant(mYid);
        DatabaseUtil.silentAddConversation(mApp, conversation);
        Bundle push = new Bundle();
        push.putString("from", "inferno.search.yahoo.com");
        push.putString("type", "GROUP_MESSAGE");
        push.putString("to", mYid);
        push.putString("channel", "settings-chat");
        push.putString("from_bot", "weather");
        push.putString("batch_id", "b1");
        push.putString("timestamp", "2017-03-14T21:26:00.000Z");
        push.putString("messages", "[{\"type\":\"text\",\"text\":\"Sunny\",\"msg_id\":\"s1\"}]");
        // The push carries a notification payload, so an empty notification list shows that the
        // setting silenced it.
        push.putString("notification", "{\"title\":\"Weather\",\"body\":\"Sunny\"}");
        Robolectric.buildService(PrestoFCMMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
        TestHost.await("the bot message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DatabaseUtil.messageIdExists(mApp, "s1");
            }
        });
        // Runs anything queued on the main looper before the notifications are counted.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void cancellingTheConfirmationKeepsNotificationsOn() {
        ToggleButton toggle = (ToggleButton) mSettings.findViewById(R.id.settingsNotificationToggleButton);
        toggle.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toggle.isChecked());
        assertTrue(AccountUtils.getNotificationStatus(mApp));
        // The cancelled dialog is still the latest, so no second dialog was shown.
        assertEquals(confirm, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void sharingLocationAsksForThePermissionAndTurnsOnWhenGranted() {
        ToggleButton toggle = (ToggleButton) mSettings.findViewById(R.id.settingsLocationToggleButton);
        // The latest dialog is recorded first, so the check below shows that turning location on
        // adds none.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        toggle.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(mSettings).getLastRequestedPermission();
        // The permission is requested with code 0, and the test passes 0 back to
        // onRequestPermissionsResult.
        assertEquals(0, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
        assertFalse(toggle.isChecked());
        assertEquals("no confirmation while turning location on", before, ShadowAlertDialog.getLatestAlertDialog());

        // Granting in the shadow makes a later permission check agree with the granted result
        // passed next.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        mSettings.onRequestPermissionsResult(0, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(toggle.isChecked());
        assertTrue(AccountUtils.getLocationStatus(mApp));
    }

    @Test
    public void deniedLocationStaysOffWithAWarning() {
        ToggleButton toggle = (ToggleButton) mSettings.findViewById(R.id.settingsLocationToggleButton);
        toggle.performClick();
        // A denied result leaves the toggle off, keeps the stored status off, and shows a warning
        // toast.
        mSettings.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(toggle.isChecked());
        assertFalse(AccountUtils.getLocationStatus(mApp));
        assertEquals(mApp.getString(R.string.location_disabled_warning), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void creditsShowTheBundledPage() throws Exception {
        mSettings.findViewById(R.id.settingsCreditsText).performClick();
        Intent started = shadowOf(mSettings).getNextStartedActivity();
        PrestoCreditsActivity credits = Robolectric.buildActivity(PrestoCreditsActivity.class, started).setup().get();
        WebView page = (WebView) credits.findViewById(R.id.creditsWebview);
        assertEquals("file:///android_asset/AppCredits.html", shadowOf(page).getLastLoadedUrl());
        // open throws if the asset is absent, so the test also checks that the page is bundled.
        mApp.getAssets().open("AppCredits.html").close();
    }

    @Test
    public void sendFeedbackOpensTheFeedbackScreen() {
        mSettings.findViewById(R.id.settingsSendFeedbackText).performClick();
        // The feedback screen is started for a result, so it appears in the for-result record.
        Intent started = shadowOf(mSettings).getNextStartedActivityForResult().intent;
        assertEquals(UserFeedbackActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void termsAndPrivacyOpenInTheBrowser() {
        mSettings.findViewById(R.id.settingsServiceTermsTextView).performClick();
        Intent terms = shadowOf(mSettings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        // Each link is opened with ACTION_VIEW, so the browser handles it.
        assertEquals("https://policies.example/terms/index.htm", terms.getDataString());
        mSettings.findViewById(R.id.settingsPrivacyTextView).performClick();
        Intent privacy = shadowOf(mSettings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://policies.example/privacy/index.htm", privacy.getDataString());
    }

    @Test
    public void anotherAccountOnPauseMovesPushToIt() throws Exception {
        // A second sign-in makes "settings-now" current, while the last active yid still names the
        // first user.
        String now = TestHost.signIn("settings-now");
        AccountUtils.setLastActiveUserYID(mApp, mYid);
        // Seeds a suggested response, so the switch can be shown to clear that store.
        mApp.getSharedPreferences("suggested_response_store", 0).edit().putString("r", "Hi").commit();
        mController.pause();
        List<Intent> started = startedServices();
        // Unregistering the old yid comes before registering the new one.
        assertEquals(FCM_ACTION + "UNREGISTER", started.get(0).getAction());
        assertEquals(mYid, started.get(0).getStringExtra("yid"));
        assertEquals(FCM_ACTION + "REGISTER", started.get(1).getAction());
        assertEquals(now, started.get(1).getStringExtra("yid"));
        assertEquals(now, AccountUtils.getLastActiveUserYID(mApp));
        assertTrue(mApp.getSharedPreferences("suggested_response_store", 0).getAll().isEmpty());
    }

    @Test
    public void backAfterSigningOutInTheAccountsScreenUnregistersAndReturnsToSignIn() {
        mSettings.findViewById(R.id.settingsAccountsText).performClick();
        ShadowActivity.IntentForResult accounts = shadowOf(mSettings).getNextStartedActivityForResult();
        assertEquals(ManageAccountsActivity.class.getName(), accounts.intent.getComponent().getClassName());
        // The user is signed out while the accounts screen is open, before its result comes back.
        AccountManager.getInstance(mApp).signOut(mYid, true, 0);
        // Delivers the accounts screen's RESULT_OK back to the settings screen.
        shadowOf(mSettings).receiveResult(accounts.intent, Activity.RESULT_OK, null);
        mSettings.onBackPressed();
        List<Intent> started = startedServices();
        assertEquals(FCM_ACTION + "UNREGISTER", started.get(0).getAction());
        assertEquals(mYid, started.get(0).getStringExtra("yid"));
        assertNull(AccountUtils.getLastActiveUserYID(mApp));
        Intent signIn = shadowOf(mSettings).getNextStartedActivity();
        assertEquals(PrestoSignInActivity.class.getName(), signIn.getComponent().getClassName());
        // The sign-in screen is opened with the "account_switch" extra set to true.
        assertTrue(signIn.getBooleanExtra("account_switch", false));
        // before it, only the accounts screen: no main screen for a signed-out user
        assertEquals(accounts.intent, shadowOf(mSettings).getNextStartedActivity());
        assertTrue(mSettings.isFinishing());
    }

    @Test
    public void backReturnsToTheMainScreen() {
        mSettings.onBackPressed();
        Intent main = shadowOf(mSettings).getNextStartedActivity();
        assertEquals(PrestoMainActivity.class.getName(), main.getComponent().getClassName());
        // The main screen is started with "chat" as its "presto:source" extra.
        assertEquals("chat", main.getStringExtra("presto:source"));
        assertTrue(mSettings.isFinishing());
    }

    /** The services started since the last call, in order (Robolectric only records them). */
    private List<Intent> startedServices() {
        List<Intent> started = new ArrayList<Intent>();
        Intent next;
        // Each call removes one recorded service, and null means none are left.
        while ((next = shadowOf(mApp).getNextStartedService()) != null) {
            started.add(next);
        }
        return started;
    }
}
