/*
 * Binds AccountAuthenticatorService as the platform would and drives its IAccountAuthenticator
 * binder directly, with mResponse capturing what the authenticator sends back. One test checks
 * that adding an account returns an intent for the web sign-in screen, marked as started from
 * settings. The other signs a user in first and checks that the auth token handed out is that
 * account's stored token.
 */
package com.yahoo.mobile.client.share.accountmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.account.TestAccounts;
import com.yahoo.mobile.client.share.activity.SignInWebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The system account authenticator, bound as the Android account system binds it.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountAuthenticatorServiceTest {

    private Application mApp;
    /**
     * Last bundle sent to mResponse. The tests read it right after each binder call without
     * waiting, so the authenticator must answer before that call returns.
     */
    private Bundle mResult;

    private final IAccountAuthenticatorResponse mResponse = new IAccountAuthenticatorResponse.Stub() {
        @Override
        public void onResult(Bundle value) {
            mResult = value;
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            // On error the bundle holds only the error code, so an assertion on an expected key
            // finds it missing and fails.
            mResult = new Bundle();
            mResult.putInt("error", errorCode);
        }
    };

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        StandInServer.start();
        TestAccounts.forgetSdk();
        // The binder calls below run with this permission granted to the application.
        shadowOf(mApp).grantPermissions("android.permission.ACCOUNT_MANAGER");
    }

    @Test
    public void addAccountOpensTheWebSignInFromTheSettings() throws Exception {
        AccountAuthenticatorService service = Robolectric.buildService(AccountAuthenticatorService.class).create().get();
        // An intent with any other action gets no binder; only the authenticator action yields
        // one.
        assertNull(service.onBind(new Intent("android.intent.action.VIEW")));
        IBinder binder = service.onBind(new Intent("android.accounts.AccountAuthenticator"));

        IAccountAuthenticator.Stub.asInterface(binder).addAccount(mResponse,
                Constants.ACCOUNT_TYPE(mApp), null, null, new Bundle());

        // addAccount answers with an intent to start rather than an account, and the intent
        // carries the response object back to the sign-in screen.
        Intent signIn = mResult.getParcelable(android.accounts.AccountManager.KEY_INTENT);
        assertEquals(SignInWebActivity.class.getName(), signIn.getComponent().getClassName());
        assertTrue(signIn.getBooleanExtra("account_launch_from_setting", false));
        // The screen is pointed at the login page root, the same page TestAccounts posts sign-in
        // forms to.
        assertEquals("https://login.yahoo.com/", signIn.getStringExtra("signin_uri"));
        assertNotNull(signIn.getParcelableExtra(android.accounts.AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
    }

    @Test
    public void authTokenIsTheSignedInAccountsToken() throws Exception {
        AccountManager am = AccountManager.getInstance(mApp);
        String yid = TestAccounts.signIn(am, "authenticator", "pw");
        IBinder binder = Robolectric.buildService(AccountAuthenticatorService.class).create().get()
                .onBind(new Intent("android.accounts.AccountAuthenticator"));

        // The account is named by its yid under the app's account type, and the requested token
        // type is "cookies".
        IAccountAuthenticator.Stub.asInterface(binder).getAuthToken(mResponse,
                new android.accounts.Account(yid, Constants.ACCOUNT_TYPE(mApp)), "cookies", new Bundle());

        // The cast to AccountManager.Account exposes the stored token the authenticator's reply is
        // compared with.
        assertEquals(((AccountManager.Account) am.getAccountSynchronized(yid)).getToken(),
                mResult.getString(android.accounts.AccountManager.KEY_AUTHTOKEN));
        assertEquals(yid, mResult.getString(android.accounts.AccountManager.KEY_ACCOUNT_NAME));
    }
}
