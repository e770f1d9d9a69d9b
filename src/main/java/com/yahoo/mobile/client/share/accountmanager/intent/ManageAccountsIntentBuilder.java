package com.yahoo.mobile.client.share.accountmanager.intent;

import android.content.Context;
import android.content.Intent;

import com.yahoo.mobile.client.share.activity.ManageAccountsActivity;

/**
 * Intent builder for ManageAccountsActivity that applies options
 *
 */
public class ManageAccountsIntentBuilder {
    final private Intent manageAccountsIntent;

    public ManageAccountsIntentBuilder(Context context) {
        // The application context is used so the intent does not hold a reference to the caller,
        // which may be a short-lived activity.
        manageAccountsIntent = new Intent(context.getApplicationContext(),
                ManageAccountsActivity.class);
    }

    /**
     * Dismiss the activity if the user removes all of their accounts
     */
    public ManageAccountsIntentBuilder setDismissActivityWhenNoAccounts() {
        // Only the extra's presence as true matters to the receiving activity; the key string must
        // match what ManageAccountsActivity reads.
        manageAccountsIntent.putExtra("dismissActivityWhenNoAccounts", true);
        return this;
    }

    /**
     * Dismiss the activity if the user removes their active account
     */
    public ManageAccountsIntentBuilder setDismissActivityWhenActiveAccountRemoved() {
        manageAccountsIntent.putExtra("dismissWhenActiveAccountRemoved", true);
        return this;
    }

    /**
     * Build the intent.
     */
    public Intent build() {
        // Returns the same intent instance each time, so setters called after build still change
        // an intent already handed out.
        return manageAccountsIntent;
    }
}
