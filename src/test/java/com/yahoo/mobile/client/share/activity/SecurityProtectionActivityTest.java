/*
 * Tests app lock under Robolectric, with the device's keyguard and its confirm-credential screen
 * faked by secureDevice. The settings screen's switch turns protection on, and a radio button
 * found through TimeoutIntervals sets the timeout. The SecurityManager from AccountManager holds
 * both settings. Virtual time from ShadowSystemClock and the lifecycle steps of ActivityController
 * decide whether a resume starts BaseSecurityActivity. That activity starts the confirm screen for
 * result and finishes on RESULT_OK.
 */
package com.yahoo.mobile.client.share.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.TextView;

import com.yahoo.mobile.client.android.libs.account.R;
import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.account.SecurityManager;
import com.yahoo.mobile.client.share.account.TestAccounts;
import com.yahoo.mobile.client.share.account.model.TimeoutIntervals;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import standin.StandInServer;

/**
 * App lock: the security settings screen turns it on and picks the timeout; the app then asks for
 * the device's screen lock when it comes back after the timeout (or soon after a device unlock).
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityProtectionActivityTest {

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        StandInServer.start();
        TestAccounts.forgetSdk();
    }

    /** The device has a screen lock and its confirm screen (the device's part). */
    private void secureDevice() {
        // Both the device-secure and the keyguard-secure flags are set, and the confirm-credential
        // intent is given an activity to resolve to. With that, a screen lock counts as present
        // and its confirm intent can be started.
        KeyguardManager keyguard = (KeyguardManager) mApp.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setIsDeviceSecure(true);
        shadowOf(keyguard).setIsKeyguardSecure(true);
        ResolveInfo confirm = new ResolveInfo();
        confirm.activityInfo = new ActivityInfo();
        confirm.activityInfo.packageName = "com.android.settings";
        confirm.activityInfo.name = "ConfirmLockActivity";
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(
                keyguard.createConfirmDeviceCredentialIntent("", ""), confirm);
    }

    @Test
    public void appLockAsksForTheScreenLockAfterTheChosenTimeout() throws Exception {
        secureDevice();
        // yid is used only as the failure message of the persistence check at the end.
        String yid = TestAccounts.signIn(AccountManager.getInstance(mApp), "applock", "pw");
        // a new start: the sign-in screens are left behind
        TestAccounts.forgetSdk();
        // The manager is fetched again after the reset, before the settings screen is built.
        AccountManager.getInstance(mApp);
        ActivityController<SecurityProtectionActivity> controller =
                Robolectric.buildActivity(SecurityProtectionActivity.class).setup();
        SecurityProtectionActivity screen = controller.get();
        View timeouts = screen.findViewById(R.id.yahoo_account_security_configure_timeout);
        // The timeout choices stay hidden while protection is off.
        assertEquals(View.GONE, timeouts.getVisibility());

        ((SwitchCompat) screen.findViewById(R.id.app_protection_switch)).performClick();
        // TimeoutIntervals gives each interval the id of its radio button, so the test clicks the
        // button for five minutes.
        screen.findViewById(TimeoutIntervals.FIVE_MINUTES.viewId()).performClick();
        SecurityManager security = AccountManager.getInstance(mApp).getSecurityManager();
        assertTrue(security.isAppProtected());
        assertEquals(View.VISIBLE, timeouts.getVisibility());
        assertEquals(TimeoutIntervals.FIVE_MINUTES, security.getTimeoutInterval());
        // With protection on, this call sets FLAG_SECURE on the window, and the bit test below
        // checks for it.
        security.protectRecentAppViewIfAppLocked(screen);
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        // back within the timeout: no lock
        controller.pause().stop();
        // Four minutes of virtual time pass between stop and restart. That is less than the five
        // chosen, so the resume starts nothing.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        controller.restart().resume();
        assertNull(shadowOf(screen).getNextStartedActivity());
        // back after it: the lock screen, which asks for the device credential
        controller.pause().stop();
        // Six minutes is more than the five-minute timeout, so this resume starts
        // BaseSecurityActivity.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        controller.restart().resume();
        Intent lock = shadowOf(screen).getNextStartedActivity();
        assertEquals(BaseSecurityActivity.class.getName(), lock.getComponent().getClassName());
        BaseSecurityActivity lockScreen = Robolectric.buildActivity(BaseSecurityActivity.class, lock).setup().get();
        ShadowActivity.IntentForResult confirm = shadowOf(lockScreen).getNextStartedActivityForResult();
        // The lock screen starts the confirm screen for result with request code 100. A RESULT_OK
        // with no data finishes it at once.
        assertEquals(100, confirm.requestCode);
        shadowOf(lockScreen).receiveResult(confirm.intent, Activity.RESULT_OK, null);
        assertTrue(lockScreen.isFinishing());

        // the protection went with the account, and the timeout with the app's preferences
        TestAccounts.forgetSdk();
        // After a second reset, a newly fetched manager still reports protection and the
        // five-minute timeout, so both were persisted.
        security = AccountManager.getInstance(mApp).getSecurityManager();
        assertTrue(yid, security.isAppProtected());
        assertEquals(TimeoutIntervals.FIVE_MINUTES, security.getTimeoutInterval());
    }

    @Test
    public void soonAfterADeviceUnlockTheLockIsAskedAgain() throws Exception {
        secureDevice();
        SecurityManager security = AccountManager.getInstance(mApp).getSecurityManager();
        security.setAppProtected(true);
        // With a one-hour timeout, one minute away would not trigger the lock. The lock expected
        // below must come from the unlock broadcast.
        security.setTimeoutInterval(TimeoutIntervals.ONE_HOUR);
        // The lock is expected even on a plain Activity with no SDK code of its own.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        controller.pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));

        // ACTION_USER_PRESENT is the system broadcast for a device unlock. Idling the main looper
        // delivers it before the clock moves on.
        mApp.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        // Six seconds after the unlock, far below the hour, the resume still starts the lock
        // screen.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        controller.restart().resume();

        Intent lock = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(BaseSecurityActivity.class.getName(), lock.getComponent().getClassName());
    }

    @Test
    public void withoutAScreenLockTheSwitchStaysOffAndTheSettingsAreOffered() throws Exception {
        // secureDevice is not called, so the keyguard reports no screen lock.
        AccountManager.getInstance(mApp);
        SecurityProtectionActivity screen = Robolectric.buildActivity(SecurityProtectionActivity.class).setup().get();
        SwitchCompat appLock = (SwitchCompat) screen.findViewById(R.id.app_protection_switch);

        // The click is refused: the switch reads unchecked, protection stays off, and a dialog
        // shows the no-screen-lock message.
        appLock.performClick();

        assertFalse(appLock.isChecked());
        assertFalse(AccountManager.getInstance(mApp).getSecurityManager().isAppProtected());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mApp.getString(R.string.account_security_no_screen_lock),
                ((TextView) dialog.findViewById(R.id.account_custom_dialog_message)).getText().toString());
    }
}
