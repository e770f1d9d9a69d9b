/*
 * Receives a scheduled alarm broadcast and, if it carries a "notificationID" long extra, asks the
 * notification manager singleton to trigger that stored notification. An absent extra reads as -1
 * and is ignored.
 */
package com.yahoo.platform.mobile.messaging.smart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.yahoo.platform.mobile.push.Log;

/**
 * Time Based Smart Notification Receiver.
 * Start trigger once receive the alarm broadcast for a notification.
 */

public class TimeBasedSmartNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        long notificationID = intent.getLongExtra("notificationID", -1);
        if (Log.sLevel <= 3)
            Log.d("TimeBasedSmartNotificationReceiver", "onReceive(), receive alarm for notification " + notificationID);
        // -1 is never a stored id, because storage ids start at 1 and -1 is what a failed add
        // returns.
        if (notificationID != -1) {
            YSmartNotificationManager smartNotificationManager = YSmartNotificationManager.getInstance(context);
            smartNotificationManager.triggerSmartNotification(notificationID);
        }
    }
}
