/*
 * Settings screen that turns app-wide and per-account lock protection on or off. It hosts
 * SecuritySettingsFragment and receives the fragment's switch changes through the Callback
 * interface. Turning protection on needs keyguard support and a secure device; otherwise a dialog
 * pointing to system security settings is shown. Turning protection off first requires the user to
 * confirm the device credential. mShouldDisableAppProtection records which protection the pending
 * confirmation is for, and it survives recreation through the saved-instance bundle so
 * onActivityResult can still act on it.
 */
package com.yahoo.mobile.client.share.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.yahoo.mobile.client.android.libs.account.R;
import com.yahoo.mobile.client.android.snoopy.EventParams;
import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.accountmanager.AccountUtils;
import com.yahoo.mobile.client.share.accountmanager.activity.BaseAccountActivity;

public class SecurityProtectionActivity extends BaseAccountActivity implements SecuritySettingsFragment.Callback {
    private Toolbar mToolbar;
    private Dialog mDialog;
    /**
     * True when the pending credential confirmation will clear app protection, false when it will
     * clear account protection; it is meaningful only while a confirmation started by onSetAppLock
     * or onSetAccountsLock is outstanding.
     */
    protected boolean mShouldDisableAppProtection;
    protected com.yahoo.mobile.client.share.account.SecurityManager mSecurityManager;
    private static final String KEY_SHOULD_DISABLE_APP_PROTECTION = "should_disable_app_protection";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so the choice survives a configuration change or process death while the
        // confirmation screen is in front.
        outState.putBoolean(KEY_SHOULD_DISABLE_APP_PROTECTION, mShouldDisableAppProtection);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored before any callback can arrive, because onActivityResult runs after
            // re-creation and reads this flag.
            mShouldDisableAppProtection = savedInstanceState.getBoolean(KEY_SHOULD_DISABLE_APP_PROTECTION);
        }
        setContentView(R.layout.yahoo_account_security_protection);
        mSecurityManager = ((AccountManager) AccountManager.getInstance(this)).getSecurityManager();
        mToolbar = (Toolbar) findViewById(R.id.account_toolbar);
        setupToolbar();
        attachSettingsScreen();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventParams eventParams = new EventParams();
        // The trailing 3 matches the value passed to every logging call in these screens.
        AccountUtils.logScreenView("asdk_security_settings_screen", eventParams, 3);
    }

    private void attachSettingsScreen() {
        // replace rather than add, so a re-created activity ends up with exactly one settings
        // fragment in the container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.yahoo_account_security_scrollview, SecuritySettingsFragment.newInstance()).commit();
    }

    private void setupToolbar() {
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's up arrow only closes this screen; it does not navigate to a parent
                // activity.
                finish();
            }
        });
    }

    private static final int REQUEST_CODE_CONFIRM_DEVICE_CREDENTIAL_SELECT_TO_TURN_ON_APP_PROTECTION = 100;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a confirmed credential (RESULT_OK) clears protection; a cancelled or failed
        // confirmation leaves both settings unchanged.
        if (requestCode == REQUEST_CODE_CONFIRM_DEVICE_CREDENTIAL_SELECT_TO_TURN_ON_APP_PROTECTION
                && resultCode == RESULT_OK) {
            // The same request code serves both switches, so this flag decides which setting is
            // cleared.
            if (mShouldDisableAppProtection) {
                mSecurityManager.setAppProtected(false);
            } else {
                mSecurityManager.setAccountsProtected(false);
            }
        }
    }

    @Override
    public void onSetAppLock(boolean enabled) {
        if (enabled) {
            // Protection is stored only when the device can authenticate with the keyguard and has
            // a secure lock; otherwise nothing is saved.
            if (mSecurityManager.canSupportKeyguardAuthentication() && mSecurityManager.isDeviceSecure()) {
                mSecurityManager.setAppProtected(enabled);
            } else {
                showSecuritySettingDialog();
            }
        } else {
            Intent intent = mSecurityManager.getConfirmDeviceCredentialIntent();
            // With no confirmation intent (a null result), nothing happens and protection stays
            // on.
            if (intent != null) {
                mShouldDisableAppProtection = true;
                startActivityForResult(intent, REQUEST_CODE_CONFIRM_DEVICE_CREDENTIAL_SELECT_TO_TURN_ON_APP_PROTECTION);
            }
        }
    }

    @Override
    public void onSetAccountsLock(boolean enabled) {
        if (enabled) {
            // Same gate as onSetAppLock, applied to account protection.
            if (mSecurityManager.canSupportKeyguardAuthentication() && mSecurityManager.isDeviceSecure()) {
                mSecurityManager.setAccountsProtected(enabled);
            } else {
                showSecuritySettingDialog();
            }
        } else {
            Intent intent = mSecurityManager.getConfirmDeviceCredentialIntent();
            if (intent != null) {
                // false steers onActivityResult to clear account protection rather than app
                // protection.
                mShouldDisableAppProtection = false;
                startActivityForResult(intent, REQUEST_CODE_CONFIRM_DEVICE_CREDENTIAL_SELECT_TO_TURN_ON_APP_PROTECTION);
            }
        }
    }

    void showSecuritySettingDialog() {
        // The dialog is built lazily once and reused on later calls.
        if (mDialog == null) {
            mDialog = AlertUtils.createSecuritySettingsDialog(this);
        }
        mDialog.show();
    }
}
