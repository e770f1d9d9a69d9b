/*
 * Settings screen where two toggles save the notification and location choices through
 * AccountUtils; turning either off asks for confirmation first, and turning location on first
 * checks for the location permission. Other rows open the account SDK's accounts screen, credits,
 * feedback, and the terms and privacy pages in a browser. On pause and on back, exitActivityCheeck
 * compares the current user id with the stored last-active one. A switched account is unregistered
 * and the new one registered through PrestoFCMRegistrationService, and a sign-out from the back
 * button restarts at PrestoSignInActivity.
 */
package com.yahoo.presto;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.yahoo.mobile.client.android.libs.feedback.FeedbackManager;
import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.account.IAccountManager;
import com.yahoo.mobile.client.share.accountmanager.intent.ManageAccountsIntentBuilder;
import com.yahoo.presto.firebase.PrestoFCMRegistrationService;
import com.yahoo.presto.permission.PermissionManager;
import com.yahoo.presto.utils.AccountUtils;
import com.yahoo.presto.utils.I13nUtils;
import com.yahoo.presto.utils.Log;

public class PrestoSettingsActivity extends PrestoLoggedInActivity {

    private final static String TAG = PrestoSettingsActivity.class.getName();
    private static boolean debugEnabled = false;

    private ToggleButton locationToggleButton;
    private ToggleButton mNotificationToggleButton;
    private TextView mCreditsTextView;
    private TextView mSendfeebackTextView;
    private TextView mServiceTermsTextView;
    private TextView mPrivacyPolicyTextView;


    private IAccountManager mYahooAccountManager;
    private Context mContext;
    private Activity activity;
    /**
     * Read in onCreate and replaced in exitActivityCheeck when the account changes;
     * registerYidWithAppServer sends whatever this holds, so it must be updated before that call.
     */
    private String mYid;

    private final String kPrivacyLink =
            "https://policies.example/privacy/index.htm";
    private final String kTOSLink =
            "https://policies.example/terms/index.htm";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;
        mContext = this;
        setContentView(R.layout.presto_settings);

        mYahooAccountManager = AccountManager.getInstance(this);
        mYid = AccountUtils.getuserId(this);

        mNotificationToggleButton = (ToggleButton) findViewById(R.id.settingsNotificationToggleButton);
        // The stored state is applied before the listener is attached, so setting up the screen
        // fires no listener and shows no dialog.
        mNotificationToggleButton.setChecked(AccountUtils.getNotificationStatus(this));
        mNotificationToggleButton.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning on saves at once; turning off saves only after the dialog's positive
                // button is pressed.
                if(isChecked) {
                    AccountUtils.setNoticationStatus(true, mContext);
                }
                else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(getString(R.string.settings_notification_prompt, getString(R.string.app_name)))
                            .setPositiveButton(getString(R.string.hide), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface pDialog, int which) {
                                    pDialog.cancel();
                                    AccountUtils.setNoticationStatus(false, mContext);
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface pDialog, int pWhich) {
                                    pDialog.cancel();
                                    // Here setChecked runs from a dialog click, not inside the
                                    // listener, so the listener fires again with isChecked true
                                    // and simply saves true once more.
                                    AccountUtils.setNoticationStatus(true, mContext);
                                    mNotificationToggleButton.setChecked(AccountUtils.getNotificationStatus(mContext));
                                }
                            });

                    // create alert dialog
                    try {
                        AlertDialog alertDialog = builder.create();

                        // show it
                        alertDialog.show();
                    }
                    catch (Exception ex) {
                        Log.e(TAG, "unable to show notification dialogue");
                    }
                }
            }
        });

        // Set the value of location toggle button
        locationToggleButton = (ToggleButton) findViewById(R.id.settingsLocationToggleButton);
        locationToggleButton.setChecked(AccountUtils.getLocationStatus(this));
        locationToggleButton.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    // Request code 0 is the one onRequestPermissionsResult handles. When the
                    // permission is not yet granted, the final state is set there once the user
                    // answers.
                    if(PermissionManager.forceCheckIfGrantedAndTakeAction(
                            activity, Manifest.permission.ACCESS_COARSE_LOCATION, 0)) {
                        // Permission already granted, so the choice is saved at once.
                        AccountUtils.setLocationStatus(true, activity);
                    }
                    else {
                        AccountUtils.setLocationStatus(false, activity);
                        // This setChecked(false) comes while the listener is still running, so
                        // the toggle does not call it again and no disable dialog opens.
                        locationToggleButton.setChecked(false);
                    }
                }
                else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(getString(R.string.settings_location_prompt))
                            .setPositiveButton(getString(R.string.disable), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface pDialog, int which) {
                                    pDialog.cancel();
                                    AccountUtils.setLocationStatus(false, mContext);
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface pDialog, int pWhich) {
                                    pDialog.cancel();
                                    // Restoring true and rechecking the toggle from outside the
                                    // listener fires the listener with isChecked true, which runs
                                    // the permission check again.
                                    AccountUtils.setLocationStatus(true, mContext);
                                    locationToggleButton.setChecked(AccountUtils.getLocationStatus(mContext));
                                }
                            });

                    // create alert dialog
                    try {
                        final AlertDialog alertDialog = builder.create();

                        // show it
                        alertDialog.show();
                    }
                    catch (Exception ex) {
                        Log.e(TAG, "unable to show location dialogue");
                    }
                }
            }
        });

        // The account SDK's accounts screen, for result (9416): an account switched or signed out
        // there is taken up on pause or back (exitActivityCheeck).
        findViewById(R.id.settingsAccountsText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 9416 is swallowed by onActivityResult.
                startActivityForResult(new ManageAccountsIntentBuilder(mContext).build(), 9416);
            }
        });

        mCreditsTextView = (TextView) findViewById(R.id.settingsCreditsText);
        mCreditsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The credits screen opens on top of this one, which stays in the back stack.
                Intent creditsIntent = new Intent(mContext, PrestoCreditsActivity.class);
                startActivity(creditsIntent);
            }
        });

        mSendfeebackTextView = (TextView)findViewById(R.id.settingsSendFeedbackText);
        mSendfeebackTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackManager.getInstance().startFeedback();
            }
        });

        mServiceTermsTextView = (TextView) findViewById(R.id.settingsServiceTermsTextView);
        mServiceTermsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // kTOSLink here and kPrivacyLink below open through ACTION_VIEW, so the system
                // picks whichever app handles the link.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(kTOSLink));
                startActivity(browserIntent);
            }
        });

        mPrivacyPolicyTextView = (TextView) findViewById(R.id.settingsPrivacyTextView);
        mPrivacyPolicyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(kPrivacyLink));
                startActivity(browserIntent);
            }
        });

        TextView versionTextView = (TextView) findViewById(R.id.versionTextView);
        versionTextView.setText("Version 1.1.4.1571");

        // The screen is logged under the profile screen constant.
        I13nUtils.logScreen(this, I13nUtils.YI13N_PROFILE_SCREEN);
    }


    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only request code 0, the location request from the toggle, is handled; other codes
            // are ignored.
            case 0: {
                // An interrupted permission request delivers empty arrays; the toggle then keeps
                // the unchecked state set in the listener.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        AccountUtils.setLocationStatus(true, this);
                        // This call comes from outside the listener, so the listener runs again
                        // with isChecked true and checks the permission once more.
                        locationToggleButton.setChecked(true);
                    }
                    else if(grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        Toast.makeText(this, R.string.location_disabled_warning, Toast.LENGTH_SHORT).show();
                        AccountUtils.setLocationStatus(false, this);
                        locationToggleButton.setChecked(false);
                    }
                }
                return;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No state is read from this result; account changes are picked up by exitActivityCheeck
        // on pause or back.
        if (requestCode == 9416) {
            // Sign-in result, nothing to do here
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Passing false allows a restart into sign-in, which finishes this screen; then the main
        // activity is not started.
        exitActivityCheeck(false);
        // clearAndResetLogin finishes this screen via finishAffinity, and returning here keeps the
        // main activity from opening over the sign-in screen.
        if (isFinishing()) {
            return;
        }
        Intent mainActivityIntent = new Intent(this, PrestoMainActivity.class);
        // Tags the main activity launch with "chat" as its source.
        mainActivityIntent.putExtra("presto:source", "chat");
        startActivity(mainActivityIntent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing true means a pause never restarts sign-in; only the back button can.
        exitActivityCheeck(true);
    }

    // call on back press and on pause
    private void exitActivityCheeck(boolean isExitApp) {
        // The four cases: current "a" and last "b" switch accounts; current "a" and last empty
        // just record "a"; current empty and last "b" unregister "b" and clear it; both empty
        // change nothing stored. When current is empty and the call came from back, sign-in
        // restarts.
        String curYid = AccountUtils.getuserId(this);
        String lastYid = AccountUtils.getLastActiveUserYID(this);
        if (curYid != null && !curYid.isEmpty()) {
            if (lastYid != null && !lastYid.isEmpty()) {
                // Check whether last active user and current user are different or not
                if (!lastYid.equals(curYid)) {
                    // The old id is unregistered before it is overwritten, so the device stops
                    // receiving its notifications.
                    unRegisterYidWithAppServer(AccountUtils.getLastActiveUserYID(this));
                    // mYid is set before registerYidWithAppServer, which reads the field rather
                    // than taking an argument.
                    mYid = curYid;

                    // Set current user as last active user
                    AccountUtils.setLastActiveUserYID(this, mYid);
                    // Now set cookies and register new user id with appserver , this will enable the device to receive notifications
                    mYahooAccountManager.getAccountSynchronized(mYahooAccountManager.getCurrentActiveAccount())
                            .setCookiesInCookieManager(CookieManager.getInstance());
                    // The cookie is read only after the SDK has written the new account's cookies
                    // into the CookieManager.
                    String cookie = CookieManager.getInstance().getCookie("yahoo.com");
                    AccountUtils.setCookies(cookie);
                    registerYidWithAppServer(true);
                    // Suggested responses stored for the previous account are dropped.
                    clearSuggestedResponse();
                }
            }
            else {
                // if last active user is empty, then set current user as last active user
                AccountUtils.setLastActiveUserYID(this, curYid);
            }
        }
        else {
            // Current user is null
            if (lastYid != null && !lastYid.isEmpty()) {
                // Last active user is not empty so unregister this user id
                unRegisterYidWithAppServer(lastYid);
                // Clearing the last id means a later pause or back does not unregister the same id
                // again.
                AccountUtils.setLastActiveUserYID(this, null);
            }
            // in case user signed Out from the settings page, restart the app
            if (!isExitApp) {
                // Only from back: a pause with no user leaves the screen in place.
                clearAndResetLogin();
            }
        }
    }

    /**
     * Drops stored suggested responses, finishes this screen and the activities under it with the
     * same affinity, then starts sign-in with the "account_switch" extra.
     */
    private void clearAndResetLogin() {
        clearSuggestedResponse();
        Intent loginIntent = new Intent(this, PrestoSignInActivity.class);
        loginIntent.putExtra("account_switch", true);
        // startActivity still works from a finishing activity, so sign-in opens after the task is
        // cleared.
        ActivityCompat.finishAffinity(this);
        startActivity(loginIntent);
    }
    private void clearSuggestedResponse() {
        // Mode 0 is MODE_PRIVATE; clear removes every key in this store, and apply writes it
        // asynchronously.
        SharedPreferences sharedPref = getSharedPreferences("suggested_response_store", 0);
        sharedPref.edit().clear().apply();
    }

    /**
     * Registers with the App Server.
     */
    private void registerYidWithAppServer(boolean isTokenRefresh) {
        Intent registrationIntent = new Intent(this, PrestoFCMRegistrationService.class);
        registrationIntent.setAction("com.yahoo.presto.firebase.action.REGISTER");
        // The only caller passes true, marking this as a token refresh for the new account.
        registrationIntent.putExtra("token_refresh", isTokenRefresh);
        registrationIntent.putExtra("yid", mYid);
        startService(registrationIntent);
    }

    /**
     * UnRegisters with the App Server.
     */
    private void unRegisterYidWithAppServer(String pYid) {
        Intent registrationIntent = new Intent(this, PrestoFCMRegistrationService.class);
        registrationIntent.setAction("com.yahoo.presto.firebase.action.UNREGISTER");
        // Takes the id as a parameter because it is called with the outgoing id, which differs
        // from mYid.
        registrationIntent.putExtra("yid", pYid);
        startService(registrationIntent);
    }

}
