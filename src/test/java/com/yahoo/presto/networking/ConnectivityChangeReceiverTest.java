/*
 * Checks that ConnectivityChangeReceiver turns each CONNECTIVITY_ACTION broadcast into one
 * EventBus event that matches the active network: InternetNotConnectedEvent for a disconnected
 * Wi-Fi network and InternetConnectedEvent for a connected one. The intents carry nothing but the
 * action, so the test sets the shadow ConnectivityManager's active network before each onReceive.
 */
package com.yahoo.presto.networking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.yahoo.presto.event.InternetConnectedEvent;
import com.yahoo.presto.event.InternetNotConnectedEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityChangeReceiverTest {

    /**
     * Both event types go into one list so that their order can be checked.
     */
    private final List<Object> mEvents = new ArrayList<Object>();

    @Subscribe
    public void onEvent(InternetConnectedEvent event) {
        mEvents.add(event);
    }

    @Subscribe
    public void onEvent(InternetNotConnectedEvent event) {
        mEvents.add(event);
    }

    @Test
    public void connectivityBroadcastsBecomeConnectionEvents() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registering on the default bus before the broadcasts lets both onEvent methods collect
        // what the receiver posts.
        EventBus.getDefault().register(this);
        // The receiver is built directly and invoked by hand, without a system broadcast.
        ConnectivityChangeReceiver receiver = new ConnectivityChangeReceiver();

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        receiver.onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        receiver.onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        // Exactly two events arrive, in broadcast order: disconnected first, then connected.
        assertEquals(2, mEvents.size());
        assertEquals(InternetNotConnectedEvent.class, mEvents.get(0).getClass());
        assertEquals(InternetConnectedEvent.class, mEvents.get(1).getClass());
    }
}
