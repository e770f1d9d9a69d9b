/*
 * Forwards broadcasts for the Product messaging server to that server's agent listener. An intent
 * is passed on when it carries extras, or when its action is the reset action even without extras,
 * in which case the listener receives a null payload.
 */
package com.yahoo.platform.mobile.crt.service.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.yahoo.platform.mobile.push.Log;

/**
 * <pre>
 * This class is a broadcast receiver for notification Product and handles notification
 * </pre>
 */
public class MessagingSDKReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle payload = intent.getExtras();
        String intentAction = intent.getAction();

        if (payload != null || intentAction.equals("com.yahoo.snp.android.RESET")) {
            
            if (Log.sLevel <= 4) {
                Log.i("RTPushReceiver", "receive action: " + intentAction);
            }
            
            // With no listener registered for the Product server, the broadcast is dropped.
            IAgentListener listener = RTPushService.getAgentListener(RTPushConfig.MessagingServer.Product);
            if (listener != null) {
                listener.onEvent(intentAction, payload);
            }
        }
    }
}
