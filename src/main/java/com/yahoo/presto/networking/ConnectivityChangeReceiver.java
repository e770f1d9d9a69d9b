/*
 * Ignores the intent's contents and on every broadcast asks ConnectionManager about the active
 * network. It then posts exactly one of two events on the default EventBus.
 */
package com.yahoo.presto.networking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.yahoo.presto.event.InternetConnectedEvent;
import com.yahoo.presto.event.InternetNotConnectedEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Turns connectivity broadcasts into InternetConnectedEvent / InternetNotConnectedEvent.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {

    public ConnectivityChangeReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An event is posted on each broadcast, even when the state is the same as last time.
        if (ConnectionManager.isConnected(context)) {
            EventBus.getDefault().post(new InternetConnectedEvent());
        } else {
            EventBus.getDefault().post(new InternetNotConnectedEvent());
        }
    }
}
