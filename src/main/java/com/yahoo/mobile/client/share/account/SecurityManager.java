package com.yahoo.mobile.client.share.account;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.SystemClock;
import android.view.WindowManager;

import com.yahoo.mobile.client.android.libs.account.R;
import com.yahoo.mobile.client.share.account.model.TimeoutIntervals;
import com.yahoo.mobile.client.share.accountmanager.Constants;
import com.yahoo.mobile.client.share.activity.AlertUtils;
import com.yahoo.mobile.client.share.activity.BaseSecurityActivity;
import com.yahoo.mobile.client.share.util.Util;

import java.util.concurrent.TimeUnit;

/**
 * Class to manage backgrounding and foregrounding events when protected accounts or app is enabled
 */
public class SecurityManager {

    /**
     * Time limit after a screen unlock within which the user is not forced to re-authenticate.
     */
    protected static final long SCREEN_UNLOCK_TIME_THRESHOLD = TimeUnit.SECONDS.toMillis(5);

    /**
     * Source and sink for the persisted protection flags; written on every backgrounding and read
     * once during construction.
     */
    protected SecurityPersistence mSecurityPersistence;
    private Context mContext;

    // App locking states
    private TimeoutIntervals mTimeoutInterval = TimeoutIntervals.ONE_MINUTE;
    /**
     * Elapsed-realtime milliseconds, so wall clock changes do not shorten or extend the lock
     * window.
     */
    private long mLastTimestampMs;
    /**
     * One-shot flag: consumed by the next requireAuthentication call, which then uses the short
     * unlock threshold.
     */
    private boolean mIsDeviceUnlock;

    private boolean mIsAccountsProtected;
    private boolean mIsAppProtected;

    // Whether account protection follows the default of relying on keyguard and device security.
    public boolean mAccountsProtectedUseDefault;

    private Dialog mDialog;

    private ScreenLockBroadcastReceiver mUnlockBroadcastReceiver;

    private SharedPreferences mSharedPreferences;

    /**
     * Only meaningful once mInitSupportKeyguardAuthenticationDone is true; read it through
     * canSupportKeyguardAuthentication.
     */
    private boolean mCanSupportKeyguardAuthentication;
    private boolean mInitSupportKeyguardAuthenticationDone;

    /**
     * One-shot flag cleared by the next requireAuthentication call, which then returns false
     * regardless of elapsed time.
     */
    private boolean mShouldSkipAppLock;

    /**
     * Security specific database/persistence interface.
     */
    public interface SecurityPersistence {
        boolean restoreAppProtected();
        void saveAppProtected(boolean appProtected);

        boolean restoreAccountsProtected();
        void saveAccountsProtected(boolean accountsProtected);
    }

    /**
     * Class to manage backgrounding and foregrounding events when protected accounts is enabled
     *
     * @param securityPersistence Interface to store/retrieve security values from database
     */
    public SecurityManager(Context context, SecurityPersistence securityPersistence) {
        mContext = context;
        mSecurityPersistence = securityPersistence;
        // Preferences must be opened before restoreSecurityState, which reads the use-default flag
        // and the stored timeout from them.
        mSharedPreferences = mContext.getSharedPreferences(Util.getSharedPrefsId(mContext), Context.MODE_PRIVATE);
        restoreSecurityState();
    }

    /**
     * This sets the timestamp in the {@code SecurityManager}.
     * This is a helper method that the master application is using to update the latest timestamp.
     */
    public void resetTimer() {
        mLastTimestampMs = SystemClock.elapsedRealtime();
    }

    /**
     * Gets the timeout interval for a user requiring authentication again
     */
    public TimeoutIntervals getTimeoutInterval() {
        return mTimeoutInterval;
    }

    /**
     * Sets the timeout interval for a user requiring authentication again
     */
    public void setTimeoutInterval(TimeoutIntervals timeoutIntervals) {
        mTimeoutInterval = timeoutIntervals;
        // Persisted under "lt" so restoreSecurityState can rebuild the interval from its
        // millisecond value.
        mSharedPreferences.edit().putLong("lt", mTimeoutInterval.value()).apply();
    }


    /** Resets the timestamp and marks that the device was just unlocked.
     * This is a helper method that the master application is using to update the latest timestamp
     * @note All times are saved as @code{ELAPSED_REALTIME} in milliseconds.
     */
    public void resetTimerOnUnlock() {
        resetTimer();
        mIsDeviceUnlock = true;
    }

    /**
     * Helper method to check if the user needs to reauthenticate an account.
     * The decision is based on if the last resume occurred within the time threshold
     * for an account.
     *
     * This method advises the master application is user needs to be authenticated
     * (doesn't handle the authentication itself).
     *
     * @return @code{true} if the user needs to reauthenticate an account, @code{false} otherwise
     */
    public boolean requireAuthentication() {
        // Skipping applies to a single check only; the flag is reset so the following resume is
        // judged normally.
        if (mShouldSkipAppLock) {
            mShouldSkipAppLock = false;
            return false;
        }
        // With mLastTimestampMs still zero, elapsed time equals time since boot, so the first
        // check usually demands authentication.
        long elapsedTime = SystemClock.elapsedRealtime() - mLastTimestampMs;
        long runningTime;

        // After a screen unlock the window is 5000 ms instead of the chosen interval; e.g.
        // resuming 6000 ms after unlock requires authentication.
        if (mIsDeviceUnlock) {
            mIsDeviceUnlock = false;
            // handle device unlock case differently than regular timeout setting.
            runningTime = SCREEN_UNLOCK_TIME_THRESHOLD;
        } else {
            runningTime = mTimeoutInterval.value();
        }

        // Strictly greater: resuming exactly at the limit does not require authentication.
        return elapsedTime > runningTime;
    }

    /**
     * Sets whether accounts will be protected and may only be used by authorized user
     */
    public void setAccountsProtected(boolean accountsProtected) {
        // Turning protection on is ignored while the default is in effect, since
        // isAccountsProtected already reports true then; turning it off is still stored.
        if (!canSupportKeyguardAuthentication() || (accountsProtected && mAccountsProtectedUseDefault)) {
            return;
        }

        mIsAccountsProtected = accountsProtected;
    }

    /**
     * Sets whether app will be protected and may only be used by authorized user
     */
    public void setAppProtected(boolean appProtected) {
        if (canSupportKeyguardAuthentication()) {
            mIsAppProtected = appProtected;
            // Disabling app protection also resets the timeout to one minute, in memory and in
            // preferences.
            if (!mIsAppProtected) {
                mTimeoutInterval = TimeoutIntervals.ONE_MINUTE;
                mSharedPreferences.edit().putLong("lt",
                        mTimeoutInterval.value()).apply();
            }
            // Keeps the unlock/screen-off receiver registered exactly while the app is protected.
            updateBroadcastReceiver();
        }
    }

    /**
     * Returns whether app is protected and may only be used by authorized user
     */
    public boolean isAppProtected() {
        return mIsAppProtected;
    }

    /**
     * @return whether any account is protected and may only be used by authorized user
     */
    public boolean isAccountsProtected() {
        // Under the default, accounts count as protected even when mIsAccountsProtected is false.
        return canSupportKeyguardAuthentication() ? mIsAccountsProtected || mAccountsProtectedUseDefault : false;
    }


    /**
     * When the app goes into background, allow the authentication check to know
     * what happened.
     */
    public void onAppBackground() {

        if (!canSupportKeyguardAuthentication()) {
            return;
        }

        // Protection flags are saved here, on backgrounding, not when they are set.
        mSecurityPersistence.saveAccountsProtected(mIsAccountsProtected);
        mSecurityPersistence.saveAppProtected(mIsAppProtected);

        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }

        // The timer starts at backgrounding, so the timeout measures time spent away from the app.
        if (mIsAppProtected) {
            // set the last lock/timestamp
            resetTimer();
        }
    }

    /**
     * Restores the security persisted state
     */
    protected void restoreSecurityState() {
        // Read first because setAccountsProtected below consults it.
        mAccountsProtectedUseDefault = mSharedPreferences.getBoolean(Constants.KEY_ACCOUNTS_PROTECTED_USE_DEFAULT, true);
        // On a device without a secure lock, the stored flags are not restored and stay false.
        if (canSupportKeyguardAuthentication() && isDeviceSecure()) {
            mIsAccountsProtected = mSecurityPersistence.restoreAccountsProtected();
            // Passed through the setter so the use-default and keyguard checks apply to the
            // restored value.
            setAccountsProtected(mIsAccountsProtected);

            mIsAppProtected = mSecurityPersistence.restoreAppProtected();
            setAppProtected(mIsAppProtected);

            // Read after setAppProtected, which may have overwritten "lt" with the one-minute
            // value when app protection is off.
            long timeout = mSharedPreferences.getLong("lt",
                    TimeoutIntervals.ONE_MINUTE.value());
            mTimeoutInterval = TimeoutIntervals.get(timeout);
        }
    }


    /**
     * Checks if the user should reauthenticate when app is foregrounded.
     *
     * @param currentActivity the activity executing onResume().
     */
    public void onAppForeground(Activity currentActivity) {
        if (!canSupportKeyguardAuthentication()) {
            return;
        }

        // A dialog from the previous foreground means this resume is the return from it; skip the
        // checks once.
        if (mDialog != null) {
            // Reset so that the dialog can be shown again next time
            mDialog = null;
            return;
        }

        if (isAppProtected() || (isAccountsProtected() && !mAccountsProtectedUseDefault)) {
            // The lock screen was removed while protection was on: prompt for security settings
            // and drop both protections.
            if (!isDeviceSecure()) {
                mDialog = AlertUtils.createSecuritySettingsDialog(currentActivity);
                mDialog.show();
                setAppProtected(false);
                setAccountsProtected(false);
            } else if (isAppProtected() && !(currentActivity instanceof BaseSecurityActivity)
                    && requireAuthentication()) {

                Intent i = new Intent(currentActivity, BaseSecurityActivity.class);
                currentActivity.startActivity(i);
            }
        }
    }

    /**
     *  In the case the status of app protection changes, we should
     *  update the broadcast receiver being registered
     */
    private void updateBroadcastReceiver() {
        if (isAppProtected()) {
            registerReceiver();
        } else {
            unregisterReceiver();
        }
    }

    private void registerReceiver() {
        // Guard against double registration; the receiver field doubles as the registered state.
        if (mUnlockBroadcastReceiver == null) {
            // Register the broadcast receiver for unlock
            mUnlockBroadcastReceiver = new ScreenLockBroadcastReceiver(this);
            IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            mContext.registerReceiver(mUnlockBroadcastReceiver, filter);
        }
    }

    private void unregisterReceiver() {
        // Null check avoids unregistering a receiver that was never registered, which the platform
        // rejects.
        if (mUnlockBroadcastReceiver != null) {
            mContext.unregisterReceiver(mUnlockBroadcastReceiver);
            mUnlockBroadcastReceiver = null;
        }

    }

    void skipAppLock() {
        mShouldSkipAppLock = true;
    }

    /**
     * Informs the account library that account protection will no longer default to
     * supporting keyguard and device security.
     */
    public void onDefaultAccountProtectionOverridden() {
        mAccountsProtectedUseDefault = false;
        mSharedPreferences.edit().putBoolean(Constants.KEY_ACCOUNTS_PROTECTED_USE_DEFAULT, false).apply();
    }

    /**
     * Performs the necessary operations to protect against a user viewing the app when they are in the recent
     * apps view. Depending on the security of the app, there may be different measures that need to be taken.
     *
     * @param activity to protect
     */
    public void protectRecentAppViewIfAppLocked(final Activity activity) {
        if (isAppProtected()) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Initializes internal variable which is whether it is possible to support
     * keyguard authentication for this device. This is used in canSupportKeyguardAuthentication()
     * to return the final value.
     */
    public void initCanSupportKeyguardAuthentication() {
        // Credential-confirm intent needs Lollipop; below it support is fixed at false and cached.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mCanSupportKeyguardAuthentication = false;
            mInitSupportKeyguardAuthenticationDone = true;
        } else if (isDeviceSecure()) {
            PackageManager packageManager = mContext.getPackageManager();
            ResolveInfo resolveInfo = packageManager.resolveActivity(getConfirmDeviceCredentialIntent(), 0);
            mCanSupportKeyguardAuthentication = (resolveInfo != null) ? true : false;
            mInitSupportKeyguardAuthenticationDone = true;
        } else {
            // Init is not marked done here, so the check reruns on every call until the device
            // becomes secure.
            mCanSupportKeyguardAuthentication = true;
        }
    }

    /**
     * Reports on whether it is possible to support keyguard authentication for this device.
     * The value is initialized lazily on first use.
     *
     * @return whether it is possible to support keyguard authentication
     */
    public boolean canSupportKeyguardAuthentication() {
        if (!mInitSupportKeyguardAuthenticationDone) {
            initCanSupportKeyguardAuthentication();
        }
        return mCanSupportKeyguardAuthentication;
    }

    /**
     * Returns is the user has a secured device (pattern, PIN/password, etc.)
     * @return True if the device is secure
     */
    public boolean isDeviceSecure() {
        final KeyguardManager keyguardManager =
                (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);

        // isDeviceSecure is used from M, isKeyguardSecure from Lollipop; older versions always
        // report false.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && keyguardManager.isDeviceSecure())
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && keyguardManager.isKeyguardSecure());
    }

    /**
     * Creates intent for getting user credential
     * @return the intent
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Intent getConfirmDeviceCredentialIntent() {
        // Lollipop only; callers on older versions must not reach this.
        KeyguardManager keyguardManager = (KeyguardManager) mContext
                .getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.createConfirmDeviceCredentialIntent(
                mContext.getString(R.string.account_security_confirm_credentials_title),
                mContext.getString(R.string.account_security_confirm_credentials_subtitle));
    }
}
