package com.yahoo.platform.mobile.crt.service.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.yahoo.platform.mobile.push.Log;

/**
 * <pre>
 * This class is a broadcast receiver for notification Product and handles notification
 * </pre>
 */
public class MessagingSDKGCMReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        /*
         * The intent contains following fields.
         * action(String): "com.google.android.c2dm.intent.RECEIVE" or "com.google.android.c2dm.intent.REGISTRATION" extras(Bundle):
         * extras(Bundle) contains following key-value pairs.
         * 1) key="collapse_key" value="Updates Available"
         * 2) key="from" value="<sender-id>"
         * 3) key="notification" value="{"gcm.notification.body":"YahooCRT: test4","gcm.notification.subtitle":"...body","gcm.notification.title":"YahooCRT","gcm.n.e":1,"google.c.a.tc":1,"gcm.notification.e":1,"gcm.n.t":"1388545919555"}"
         * 4) key="google.message_id" value="0:1388545919557477%ddb5c03df9fd7ecd"
         * 5) key="google.sent_time" value="1388545919544"
         * 6) key="...tag" value="0:1388545919557477%ddb5c03df9fd7ecd"
         * 7) key="...body" value="test4"
         */
        Bundle payload = intent.getExtras();
        // Intents with no extras or no action carry nothing to forward and are dropped before the
        // GoogleCloudMessaging instance is fetched.
        if (payload == null) {
            return;
        }

        String intentAction = intent.getAction();
        if (intentAction == null) {
            return;
        }

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        String messageType = gcm.getMessageType(intent);

        if (Log.sLevel <= 4) {
            Log.i("MessagingSDKGCMReceiver", "receive message type: " + messageType);
            Log.i("MessagingSDKGCMReceiver", "receive action: " + intentAction);
        }

       /**
        * Only messages whose gcm.message_type is "gcm" are forwarded as notifications.
        */
        if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

            // map the GCM message to IAgentListener
            IAgentListener listener = RTPushService.getAgentListener(RTPushConfig.MessagingServer.GCM_Product);

            // With no listener registered for GCM_Product the message is silently dropped.
            if (listener != null) {
                listener.onEvent(intentAction, payload);
            }
        }
    }
}
