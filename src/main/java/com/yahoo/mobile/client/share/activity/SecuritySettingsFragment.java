/*
 * Fragment holding the app-protection switch, the account-protection switch and the timeout radio
 * group. It reads current state from the SecurityManager and forwards switch changes to the host
 * activity through Callback, which must be implemented by the activity it attaches to. Timeout
 * choices are written straight to the SecurityManager. Each change is logged with whether the
 * device has a secure lock. onResume re-syncs the switches from stored state, and the timeout
 * group is shown only while app protection is on.
 */
package com.yahoo.mobile.client.share.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.yahoo.mobile.client.android.libs.account.R;
import com.yahoo.mobile.client.android.snoopy.EventParams;
import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.account.model.TimeoutIntervals;
import com.yahoo.mobile.client.share.accountmanager.AccountUtils;

import java.util.concurrent.TimeUnit;

public class SecuritySettingsFragment extends Fragment {
    private SwitchCompat mEnableAccountProtectionSwitch;
    private SwitchCompat mEnableAppProtectionSwitch;
    private View mTimeoutView;
    private RadioGroup mTimeoutGroup;

    protected Callback mCallback;

    private com.yahoo.mobile.client.share.account.SecurityManager mSecurityManager;

    /**
     * Implemented by the host activity; it decides whether a switch change actually takes effect,
     * for example after a credential check.
     */
    public interface Callback {
        void onSetAppLock(boolean enabled);

        void onSetAccountsLock(boolean enabled);
    }

    public static SecuritySettingsFragment newInstance() {
        SecuritySettingsFragment fragment = new SecuritySettingsFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mSecurityManager = ((AccountManager) AccountManager.getInstance(context)).getSecurityManager();
        try {
            // The host context is required to implement Callback; any other host fails fast here
            // with a message naming it.
            mCallback = (Callback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement SecuritySettingsFragment.Callback");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.yahoo_account_security_protection_settings, null);
        mEnableAppProtectionSwitch = (SwitchCompat) root.findViewById(R.id.app_protection_switch);
        mEnableAccountProtectionSwitch = (SwitchCompat) root.findViewById(R.id.account_protection_switch);
        mTimeoutGroup = (RadioGroup) root.findViewById(R.id.yahoo_account_security_configure_timeout_group);
        mTimeoutGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // TimeoutIntervals.lookup maps the checked radio button's view id to an interval,
                // the inverse of viewId() used in updateTimeoutSettings.
                mSecurityManager.setTimeoutInterval(TimeoutIntervals.lookup(checkedId));
                // Log the change in timeout interval event
                long intervalInSeconds = TimeUnit.MILLISECONDS.toSeconds(TimeoutIntervals.lookup(checkedId).value());
                EventParams params = new EventParams();
                params.addToStore("interval", intervalInSeconds);
                AccountUtils.logEvent("asdk_change_security_setting_interval", true, params, 3);
            }
        });
        TextView headingText = (TextView) root
                .findViewById(R.id.yahoo_account_security_configure_timeout_heading);
        // Prefixes the spoken text with the accessibility "heading" label so screen readers
        // announce the title as a heading.
        headingText.setContentDescription(getString(R.string.account_accessibility_heading) + " " + headingText.getText());
        mTimeoutView = root.findViewById(R.id.yahoo_account_security_configure_timeout);
        // Initial visibility only; onResume and the app switch listener keep it updated
        // afterwards.
        mTimeoutView.setVisibility(mSecurityManager.isAppProtected() ? View.VISIBLE : View.GONE);
        mEnableAppProtectionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The host may refuse or defer the change, so the switch position is not taken as
                // the stored state.
                mCallback.onSetAppLock(isChecked);
                boolean deviceSecure = mSecurityManager.isDeviceSecure();
                EventParams params = new EventParams();
                params.addToStore("enabled", isChecked);
                params.addToStore("device_lock", deviceSecure);
                AccountUtils.logEvent("asdk_app_security", true, params, 3);
                if (!deviceSecure) {
                    // On a device without a secure lock, the switch is forced back off because
                    // protection cannot be enabled.
                    mEnableAppProtectionSwitch.setChecked(false);
                }
                // Visibility follows the stored setting, not isChecked, since the host may not
                // have applied the change yet.
                updateTimeoutSettings(mSecurityManager.isAppProtected());
            }
        });

        mEnableAccountProtectionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Changes are ignored while the switch is not shown on screen.
                if (mEnableAccountProtectionSwitch.isShown()) {
                    // Records that the user set account protection explicitly instead of keeping
                    // the default.
                    mSecurityManager.onDefaultAccountProtectionOverridden();
                    mCallback.onSetAccountsLock(isChecked);
                    boolean deviceSecure = mSecurityManager.isDeviceSecure();
                    EventParams params = new EventParams();
                    params.addToStore("enabled", isChecked);
                    params.addToStore("device_lock", deviceSecure);
                    AccountUtils.logEvent("asdk_account_security", true, params, 3);
                    if (!deviceSecure) {
                        mEnableAccountProtectionSwitch.setChecked(false);
                    }
                }
            }
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The account switch shows on only when protection is stored and the device is still
        // secure, so removing the device lock turns it off here.
        mEnableAccountProtectionSwitch.setChecked(mSecurityManager.isAccountsProtected() && mSecurityManager.isDeviceSecure());
        mEnableAppProtectionSwitch.setChecked(mSecurityManager.isAppProtected());
        updateTimeoutSettings(mSecurityManager.isAppProtected());
    }

    private void updateTimeoutSettings(boolean show) {
        if (show) {
            mTimeoutView.setVisibility(View.VISIBLE);
            TimeoutIntervals timeout = mSecurityManager.getTimeoutInterval();
            // Checks the stored interval's button. If it was not already checked, the group
            // listener above fires, writes the same interval back and logs a change event.
            RadioButton tb = (RadioButton) mTimeoutView.findViewById(timeout.viewId());
            tb.setChecked(true);
        } else {
            mTimeoutView.setVisibility(View.GONE);
        }
    }
}
