/*
 * Stand-in for Amazon Device Messaging (not served by any registry): the receiver of the ADM
 * intents, which hands each one to the app's handler service.
 */
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {

    private final Class<?> mHandler;

    protected ADMMessageReceiver(Class<?> handler) {
        mHandler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent forward = new Intent(intent);
        forward.setClass(context, mHandler);
        context.startService(forward);
    }
}
