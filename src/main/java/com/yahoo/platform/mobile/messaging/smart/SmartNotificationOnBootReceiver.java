package com.yahoo.platform.mobile.messaging.smart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.yahoo.platform.mobile.push.Log;

/**
 * Smart Notification On Boot Receiver. Extends Broadcast Receiver. When the device reboots,
 * the alarms of smart notifications are re-registered.
 */
public class SmartNotificationOnBootReceiver extends BroadcastReceiver {
    /**
     * Stored trigger times survive a reboot but registered alarms do not, so they are registered
     * again here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Log.sLevel <= 3) Log.d("SmartNotificationOnBootReceiver", "onReceive()");
        YSmartNotificationManager smartNotificationManager = YSmartNotificationManager.getInstance(context);
        smartNotificationManager.reRegisterAlarmAfterReboot();
    }
}
