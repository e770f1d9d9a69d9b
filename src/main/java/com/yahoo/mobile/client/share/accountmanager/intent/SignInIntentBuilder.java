/*
 * Builds the Intent that opens the web sign-in screen.
 */
package com.yahoo.mobile.client.share.accountmanager.intent;

import android.content.Context;
import android.content.Intent;

import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.activity.SignInWebActivity;

public class SignInIntentBuilder {
    private Context mAppContext;

    private Intent mIntent;

    public SignInIntentBuilder(Context appContext) {
        // The application context is kept so the builder holds no Activity.
        this.mAppContext = appContext.getApplicationContext();
        mIntent = new Intent(mAppContext, SignInWebActivity.class);
    }

    /**
     * Optional; prefills the account id on the sign-in screen.
     */
    public void setEmailAddress(String emailAddress) {
        mIntent.putExtra("account_yid", emailAddress);
    }

    /**
     * Adds the login URL and the "signin" method on each call and returns the same Intent instance
     * every time, so later setters change earlier results.
     */
    public Intent build() {
        mIntent.putExtra("signin_uri", AccountManager.getLoginUrl(mAppContext));
            
        mIntent.putExtra("signin_method", "signin");

        return mIntent;
    }
}
