/*
 * Handles a notification-related start intent in three steps. It first fires the app's
 * PendingIntent if the "appPendingIntent" extra holds one. It then reports a read or delete
 * analytics event, using the intent's event extras, according to the action. Finally it logs the
 * extras. Each start is handled on its own, and the service asks not to be restarted if it is
 * killed.
 */
package com.yahoo.platform.mobile.messaging.notification;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcelable;

import com.yahoo.platform.mobile.messaging.ywa.MessagingYWA;
import com.yahoo.platform.mobile.push.Log;

public class NotificationService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service can only be used through start
        // requests.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            // The extra is read as a plain Parcelable and type-checked before sending, so an
            // absent or differently typed extra is skipped; a cancelled PendingIntent is only
            // logged, and the analytics step below still runs.
            Parcelable pendIntent = intent.getParcelableExtra("appPendingIntent") ; 
            if(pendIntent != null && pendIntent instanceof PendingIntent) {
                ((PendingIntent) pendIntent).send();
            }
        } catch (PendingIntent.CanceledException ex) {
            if (Log.sLevel <= 5)
                Log.w("NotificationService", "onStartCommand(): exception - " + ex);
        }

        String action = intent.getAction();
        String type = intent.getStringExtra("eventType");
        String topic = intent.getStringExtra("topic");
        String txt = intent.getStringExtra("txt");
        boolean local = intent.getBooleanExtra("local", false);
        String messageID = intent.getStringExtra("messageID");

        // Any action other than these two sends no event but still reaches the debug log.
        if ("ACTION_MESSAGING_READ_NOTIF".equals(action))
            MessagingYWA.sendReadNotifEvent(type, topic, txt, local, messageID);
        else if ("ACTION_MESSAGING_DELETE_NOTIF".equals(action))
            MessagingYWA.sendDelNotifEvent(type, topic, txt, local, messageID);

        if (Log.sLevel <= 3)
            Log.d("NotificationService", "onStartCommand: action" + action
                    + ", type=" + type + ", topic=" + topic + ", local=" + local + ", messageID=" + messageID);

        // no need service to be restarted
        return START_NOT_STICKY;
    }
}
