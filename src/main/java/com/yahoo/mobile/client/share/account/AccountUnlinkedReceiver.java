/*
 * Relays an internal account-unlinked broadcast as a local broadcast with the public unlinked
 * action, carrying over the account name, the email and the linked account type.
 */
package com.yahoo.mobile.client.share.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AccountUnlinkedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Intents with any other action are ignored.
        if ("com.yahoo.android.account.internal.unlinked".equals(action)) {
            String username = intent.getStringExtra("accountName");
            String email = intent.getStringExtra("accountEmail");
            // Falls back to -1 when the sender did not include a linked account type.
            int linkedAccountType = intent.getIntExtra("linkedAccountType", -1);

            Intent unlinkIntent = AccountBroadcasts.getUnlinkBroadcastIntent(
                    "com.yahoo.android.account.unlinked", username, email, linkedAccountType);

            AccountBroadcasts.sendLocalBroadcast(context, unlinkIntent);
        }
    }
}
