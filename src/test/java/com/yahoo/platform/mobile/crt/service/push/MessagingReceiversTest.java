/*
 * Each test clears AgentHost's shared state and starts the test server. It then calls a receiver
 * or handler directly, or broadcasts an intent, and lets AgentHost run until a condition is met.
 * Listener doubles as that condition and is met once any payload has arrived. The subscribed and
 * duplicateBeacon helpers search what the server recorded for OnePush subscriptions and analytics
 * beacons.
 */
package com.yahoo.platform.mobile.crt.service.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.yahoo.mobile.client.android.snoopy.SnoopyTest;
import com.yahoo.platform.mobile.crt.service.push.RTPushConfig.MessagingChannel;
import com.yahoo.platform.mobile.push.AgentHost;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The receivers that hand channel events to the push instances: the agent's broadcasts, GCM
 * messages and ADM registrations and messages.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingReceiversTest {

    /**
     * sendBroadcast with this permission delivers only to receivers that hold it.
     */
    private static final String ADM_RECEIVE_PERMISSION = "com.yahoo.presto.permission.RECEIVE_ADM_MESSAGE";

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final AgentHost mHost = new AgentHost();
    private final Listener mListener = new Listener();
    private StandInServer mServer;

    @Before
    public void setUp() throws Exception {
        // AgentHost.reset is static, so it clears state shared across tests before this one
        // starts.
        AgentHost.reset();
        mServer = StandInServer.start();
    }

    @Test
    public void agentResetForgetsTheAppToken() throws Exception {
        // A stored tcp token gives the reset something to forget.
        SdkSharedPreferences.getInstance(mContext).setChannelId("tok-before-reset", "tcp");
        RTPushService.getInstance(mContext, MessagingChannel.TCP);

        // The receiver is called directly with the reset action rather than through a broadcast.
        new MessagingSDKReceiver().onReceive(mContext, new Intent("com.yahoo.snp.android.RESET"));
        mHost.runUntil("the token to be forgotten", new AgentHost.Condition() {
            @Override
            public boolean met() {
                return SdkSharedPreferences.getInstance(mContext).getChannelId("tcp") == null;
            }
        });
    }

    @Test
    public void gcmMessagesReachTheListenersOnceAndDuplicatesAreLogged() throws Exception {
        SnoopyTest.start();
        RTIPush gcm = RTPushService.getInstance(mContext, MessagingChannel.GCM);
        // A null subscription still lets the news-topic message through to the listener.
        gcm.watchNotificationsBySubscription(null, mListener);
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // The dedup id equals the message id, and it is the value the duplicate beacon must carry
        // in msg_err.
        message.putExtra("ONEPUSH_MSG_SDK_GCM_DEDUP_ID", "gcm-7");
        message.putExtra("meta", "{\"topic\":\"news\",\"mid\":\"gcm-7\"}");
        message.putExtra("body", "Extra, extra");

        new MessagingSDKGCMReceiver().onReceive(mContext, message);
        // The same intent is delivered twice; only the first should reach the listener, and the
        // second should be reported as a duplicate.
        new MessagingSDKGCMReceiver().onReceive(mContext, message);
        mHost.runUntil("the message and the duplicate event", new AgentHost.Condition() {
            @Override
            public boolean met() {
                return mListener.payloads.size() == 1 && duplicateBeacon("gcm-7");
            }
        });
        JSONObject payload = mListener.payloads.get(0);
        assertEquals("news", payload.getString("MSGSDK_META_TOPIC"));
        assertEquals("Extra, extra", payload.getString("body"));
        // Gives a late second delivery time to arrive before the count is checked again.
        Thread.sleep(200);
        mHost.runUntil("nothing more", mListener);
        assertEquals(1, mListener.payloads.size());
    }

    @Test
    public void admRegistrationCompletesTheSubscriptionAndMessagesReachTheListeners() throws Exception {
        // ADM itself sends the registration and the messages.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.amazon.device.messaging.permission.SEND");
        RTIPush adm = RTPushService.getInstance(mContext, MessagingChannel.ADM);
        adm.watchNotificationsBySubscription(null, mListener);
        RTIPush.TopicSubscription deals = new RTIPush.TopicSubscription("shop", "deals");
        // Result from RTPushServiceTest is both the subscribe callback and the condition to wait
        // on.
        RTPushServiceTest.Result subscribed = new RTPushServiceTest.Result();
        adm.subscribe(deals, subscribed);
        mHost.runUntil("the subscription", subscribed);
        assertEquals(RTPushError.ERR_OK, subscribed.get());
        String token = SdkSharedPreferences.getInstance(mContext).getChannelId("adm");
        // The registration stores an ADM token under the adm channel, and the server subscription
        // must then use that token.
        assertTrue(token.startsWith("amzn1.adm-registration"));
        assertTrue(subscribed("adm", token, "deals"));

        Intent message = new Intent("com.amazon.device.messaging.intent.RECEIVE");
        message.putExtra("payload", "{\"meta\":{\"topic\":\"deals\",\"mid\":\"adm-1\"},\"text\":\"50% off\"}");
        // Sent as a real broadcast with the receive permission; the mid in the payload's meta
        // shows up as MSGSDK_META_MID.
        mContext.sendBroadcast(message, ADM_RECEIVE_PERMISSION);
        mHost.runUntil("the message", mListener);
        assertEquals("50% off", mListener.payloads.get(0).getString("text"));
        assertEquals("adm-1", mListener.payloads.get(0).getString("MSGSDK_META_MID"));
    }

    @Test
    public void admMessageWithoutPayloadStillReachesTheListeners() throws Exception {
        RTIPush adm = RTPushService.getInstance(mContext, MessagingChannel.ADM);
        adm.watchNotificationsBySubscription(null, mListener);
        Intent message = new Intent("com.amazon.device.messaging.intent.RECEIVE");
        message.putExtra("collapse_key", "none");
        // With only a collapse key and no payload extra, the listener is still called, with an
        // empty JSONObject.
        new MessagingSDKADMHandler().onMessage(message);
        mHost.runUntil("the message", mListener);
        assertEquals(0, mListener.payloads.get(0).length());
    }

    /**
     * Scans the server's recorded subscriptions for one matching channel type, channel id and
     * target; returns false when none match.
     */
    private boolean subscribed(String channelType, String channelId, String topic) {
        for (Map<String, String> subscription : mServer.onePush.subscriptions()) {
            if (channelType.equals(subscription.get("channel_type")) && channelId.equals(subscription.get("channel_id"))
                    && topic.equals(subscription.get("target_id"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the analytics server has logged a duplicate-notification beacon whose msg_err is
     * the given id.
     */
    private boolean duplicateBeacon(String id) {
        for (Map<String, String> beacon : mServer.analytics.beacons()) {
            if ("msgsdk_duplicate_notification".equals(beacon.get("_E")) && id.equals(beacon.get("msg_err"))) {
                return true;
            }
        }
        return false;
    }

    /** Keeps the payloads it is given. */
    static final class Listener implements RTIPush.INotifyListener, AgentHost.Condition {
        /**
         * A copy-on-write list, so the test can read it while notifications are being added.
         */
        final List<JSONObject> payloads = new CopyOnWriteArrayList<JSONObject>();

        @Override
        public void onNotify(String type, String topic, JSONObject payload) {
            payloads.add(payload);
        }

        @Override
        public boolean met() {
            return !payloads.isEmpty();
        }
    }
}
