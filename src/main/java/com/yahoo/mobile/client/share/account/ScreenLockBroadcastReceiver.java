package com.yahoo.mobile.client.share.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered while the app is protected: an unlock of the device restarts the lock timer and marks
 * the unlock; the screen going off restarts the timer.
 */
public class ScreenLockBroadcastReceiver extends BroadcastReceiver {

    private final SecurityManager mSecurityManager;

    public ScreenLockBroadcastReceiver(SecurityManager securityManager) {
        mSecurityManager = securityManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored; only USER_PRESENT marks an unlock.
        if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            mSecurityManager.resetTimerOnUnlock();
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            mSecurityManager.resetTimer();
        }
    }
}
