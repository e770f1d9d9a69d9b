package com.yahoo.presto;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.webkit.CookieManager;

import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.account.IAccountManager;
import com.yahoo.presto.firebase.PrestoFCMRegistrationService;
import com.yahoo.presto.utils.AccountUtils;

/**
 * <p> Base activity for all activities requiring the user to be logged in.
 * </p>
 */

public abstract class PrestoLoggedInActivity extends AppCompatActivity {
    /**
     * This runs on every resume, so switching accounts elsewhere is noticed when the user returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IAccountManager accountManager = AccountManager.getInstance(getApplicationContext());
        // An empty account id is treated the same as no account. finish() drops this screen so
        // Back can't return to it while logged out.
        if (accountManager == null || accountManager.getCurrentActiveAccount() == null || accountManager.getCurrentActiveAccount().equals("")) {
            //No active account, go to sign in
            Intent chooserIntent = new Intent(this, PrestoSignInActivity.class);
            startActivity(chooserIntent);
            finish();
        } else {
            //Login with the current active account
            String yid = accountManager.getCurrentActiveAccount();
            // For the same user, refreshes the cookies from the account into WebView's
            // CookieManager and caches the cookie string for yahoo.com.
            if (yid.equals(AccountUtils.getLastActiveUserYID(this))) {
                accountManager.getAccountSynchronized(accountManager.getCurrentActiveAccount()).setCookiesInCookieManager(CookieManager.getInstance());
                AccountUtils.setCookies(CookieManager.getInstance().getCookie("yahoo.com"));

            } else if (AccountUtils.getLastActiveUserYID(this) != null) {
                //Active account is a different one than the last active one.
                //In this case, we unregister the last yid from the push server and register the new one
                unRegisterYidWithAppServer(AccountUtils.getLastActiveUserYID(this));
                registerYidWithAppServer(true, accountManager.getCurrentActiveAccount());
                AccountUtils.setLastActiveUserYID(this, accountManager.getCurrentActiveAccount());
            }
        }

        //Register yid for notifications if the registration hasn't been acknowledged yet.
        boolean isRegistered = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("registration_acknowledged", false);
        // This can run even after the sign-in redirect; with no active account it registers a null
        // id.
        if (!isRegistered && accountManager != null) {
            registerYidWithAppServer(true, accountManager.getCurrentActiveAccount());
        }
    }

    private void registerYidWithAppServer(boolean forceRegistration, String pYid) {
        Intent intent = new Intent(this, PrestoFCMRegistrationService.class);
        intent.setAction("com.yahoo.presto.firebase.action.REGISTER");
        intent.putExtra("token_refresh", forceRegistration);
        intent.putExtra("yid", pYid);
        startService(intent);
    }

    private void unRegisterYidWithAppServer(String pYid) {
        Intent intent = new Intent(this, PrestoFCMRegistrationService.class);
        intent.setAction("com.yahoo.presto.firebase.action.UNREGISTER");
        intent.putExtra("yid", pYid);
        startService(intent);
    }

}
