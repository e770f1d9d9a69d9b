/*
 * Exercises RTPushService.getInstance and the operations of the instances it returns against the
 * test server's push and OnePush endpoints. Each test clears AgentHost's shared state and starts
 * the server. It then starts an asynchronous operation and lets AgentHost run until a condition
 * holds, usually a Result that the operation completes with an RTPushError. The token read from
 * SdkSharedPreferences for a channel is the id under which the server files that channel's
 * subscriptions and attributes. The two helpers at the end scan those subscriptions.
 */
package com.yahoo.platform.mobile.crt.service.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.yahoo.mobile.client.android.snoopy.SnoopyTest;
import com.yahoo.platform.mobile.crt.service.push.RTPushConfig.MessagingChannel;
import com.yahoo.platform.mobile.push.AgentHost;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RTPushServiceTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final AgentHost mHost = new AgentHost();
    private StandInServer mServer;

    @Before
    public void setUp() throws Exception {
        // AgentHost.reset is static and runs first so that state from an earlier test does not
        // leak in.
        AgentHost.reset();
        mServer = StandInServer.start();
    }

    @Test
    public void getInstanceGivesOneInstancePerChannelAndSubscribesTheAppTopic() throws Exception {
        RTIPush gcm = RTPushService.getInstance(mContext, MessagingChannel.GCM);
        assertTrue(gcm instanceof GCMPushImpl);
        // A second call for the same channel returns the very same instance, and TCP is served by
        // PushImpl.
        assertSame(gcm, RTPushService.getInstance(mContext, MessagingChannel.GCM));
        assertTrue(RTPushService.getInstance(mContext, MessagingChannel.TCP) instanceof PushImpl);
        // The ADM stand-in is on the class path, and ADM goes before GCM.
        assertSame(RTPushService.getInstance(mContext, MessagingChannel.ADM),
                RTPushService.getInstance(mContext, MessagingChannel.ANY));

        // Creating the GCM instance alone subscribes producer onepush to the com.yahoo.presto
        // topic and sends predefined attributes, UID among them.
        mHost.runUntil("the app topic and the predefined attributes", new AgentHost.Condition() {
            @Override
            public boolean met() {
                String token = SdkSharedPreferences.getInstance(mContext).getChannelId("gcm");
                // subscription returns null while no gcm token is stored yet, so the condition
                // stays false until registration is done.
                return subscription("gcm", token, "onepush", "com.yahoo.presto") != null
                        && mServer.onePush.attributes("gcm", token).containsKey("UID");
            }
        });
        String token = SdkSharedPreferences.getInstance(mContext).getChannelId("gcm");
        Map<String, String> attributes = mServer.onePush.attributes("gcm", token);
        // OS and appName are among the attributes the instance sends by itself.
        assertEquals("Android", attributes.get("OS"));
        assertEquals("com.yahoo.presto", attributes.get("appName"));
    }

    @Test
    public void getInstanceLogsTheGcmSupportEvent() throws Exception {
        StandInServer server = SnoopyTest.start();
        RTPushService.getInstance(mContext, MessagingChannel.GCM);
        JSONObject event = SnoopyTest.awaitEvent(server, new SnoopyTest.Matcher() {
            @Override
            public boolean matches(JSONObject event) {
                // Events without a pp object, or whose _E differs, are skipped; optString yields
                // an empty string rather than throwing.
                JSONObject pp = event.optJSONObject("pp");
                return pp != null && "msg_sdk_gcm_supported".equals(pp.optString("_E"));
            }
        }, true);
        // The event records GCM as supported under msg_gcm.
        assertTrue(event.getJSONObject("pp").getBoolean("msg_gcm"));
    }

    @Test
    public void agentChannelSubscribesReceivesAndUnsubscribesATopic() throws Exception {
        RTIPush push = RTPushService.getInstance(mContext, MessagingChannel.TCP);
        RTIPush.TopicSubscription scores = new RTIPush.TopicSubscription("sports", "scores");
        final AtomicReference<JSONObject> received = new AtomicReference<JSONObject>();
        RTIPush.INotifyListener listener = new RTIPush.INotifyListener() {
            @Override
            public void onNotify(String type, String topic, JSONObject payload) {
                received.set(payload);
            }
        };
        // The listener is registered for the topic before subscribing, so the notification sent
        // later reaches it.
        push.watchNotificationsBySubscription(scores, listener);
        final Result subscribed = new Result();
        push.subscribe(scores, subscribed);
        mHost.runUntil("the subscription", subscribed);
        assertEquals(RTPushError.ERR_OK, subscribed.get());
        String token = SdkSharedPreferences.getInstance(mContext).getChannelId("tcp");
        // The push server links the TCP token to an owner whose second element is the app's
        // package name.
        assertEquals(mContext.getPackageName(), mServer.push.tokenOwner(token)[1]);

        final JSONObject payload = new JSONObject("{\"spsh\":{\"alert\":{\"body\":\"2:1\"}}}");
        mHost.runUntil("the notification", new AgentHost.Condition() {
            private boolean mSent;

            @Override
            public boolean met() throws Exception {
                // send returns how many deliveries it made and is retried on each check until it
                // reaches 1; after that, the short-circuit keeps it from being sent again.
                mSent = mSent || mServer.onePush.send("sports", "scores", payload) == 1;
                return received.get() != null;
            }
        });
        // The topic is added to the payload under MSGSDK_META_TOPIC.
        assertEquals("scores", received.get().getString("MSGSDK_META_TOPIC"));

        Result unsubscribed = new Result();
        push.unsubscribe(scores, unsubscribed);
        mHost.runUntil("the unsubscription", unsubscribed);
        assertEquals(RTPushError.ERR_OK, unsubscribed.get());
        // After unsubscribe, the server holds no sports/scores subscription for this token.
        assertNull(subscription("tcp", token, "sports", "scores"));
        push.stopWatchNotificationsBySubscription(scores, listener);
    }

    @Test
    public void userSubscriptionTakesACrumbAndIsUnsubscribedAgain() throws Exception {
        RTIPush gcm = RTPushService.getInstance(mContext, MessagingChannel.GCM);
        // The producer mail and topic inbox are what userSubscription matches; the second argument
        // is a cookie-style string.
        RTIPush.UserSubscription inbox = new RTIPush.UserSubscription("mail", "Y=v=1&n=alice; T=z=1", "alice", "inbox");
        Result subscribed = new Result();
        gcm.subscribe(inbox, subscribed);
        mHost.runUntil("the subscription", subscribed);
        assertEquals(RTPushError.ERR_OK, subscribed.get());
        // The server files it as a user-target subscription for the GCM token.
        assertEquals("inbox", userSubscription().get("topic"));

        Result unsubscribed = new Result();
        gcm.unsubscribe(inbox, unsubscribed);
        mHost.runUntil("the unsubscription", unsubscribed);
        assertEquals(RTPushError.ERR_OK, unsubscribed.get());
        assertNull(userSubscription());
    }

    @Test
    public void applicationAttributesReachTheServer() throws Exception {
        RTIPush gcm = RTPushService.getInstance(mContext, MessagingChannel.GCM);
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("team", "blue");
        // OS is also a predefined attribute; the server keeps Android, so the app's value does not
        // replace it, while team passes through.
        attributes.put("OS", "mine");
        Result set = new Result();
        gcm.setApplicationAttributes(attributes, set);
        mHost.runUntil("the attributes", set);
        assertEquals(RTPushError.ERR_OK, set.get());
        String token = SdkSharedPreferences.getInstance(mContext).getChannelId("gcm");
        assertEquals("blue", mServer.onePush.attributes("gcm", token).get("team"));
        assertEquals("Android", mServer.onePush.attributes("gcm", token).get("OS"));
    }

    @Test
    public void attributesSetWithoutNetworkReportTheFailure() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the operation completes with ERR_NETWORK instead of reaching the
        // server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        RTIPush gcm = RTPushService.getInstance(mContext, MessagingChannel.GCM);
        Result set = new Result();
        gcm.setApplicationAttributes(new HashMap<String, String>(Collections.singletonMap("team", "red")), set);
        mHost.runUntil("the result", set);
        assertEquals(RTPushError.ERR_NETWORK, set.get());
    }

    @Test
    public void localeChangeUpdatesTheLanguageAttributes() throws Exception {
        RTPushService.getInstance(mContext, MessagingChannel.GCM);
        final AtomicReference<String> token = new AtomicReference<String>();
        // The token is captured into an AtomicReference so that the later anonymous condition can
        // reuse it; the initial language is en.
        mHost.runUntil("the predefined attributes", new AgentHost.Condition() {
            @Override
            public boolean met() {
                token.set(SdkSharedPreferences.getInstance(mContext).getChannelId("gcm"));
                return "en".equals(mServer.onePush.attributes("gcm", token.get()).get("language"));
            }
        });
        // The JVM default locale is saved and restored in finally so that later tests see the
        // usual one.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.CANADA_FRENCH);
            // The locale-change intent goes straight to AttributeReceiver, after which the server
            // should show fr and CA, the parts of CANADA_FRENCH.
            new AttributeReceiver().onReceive(mContext, new Intent(Intent.ACTION_LOCALE_CHANGED));
            mHost.runUntil("the new language", new AgentHost.Condition() {
                @Override
                public boolean met() {
                    Map<String, String> attributes = mServer.onePush.attributes("gcm", token.get());
                    return "fr".equals(attributes.get("language")) && "CA".equals(attributes.get("region"));
                }
            });
        } finally {
            Locale.setDefault(locale);
        }
    }

    /**
     * Finds the first user-target subscription from producer mail on the current GCM token, or
     * returns null.
     */
    private Map<String, String> userSubscription() {
        String token = SdkSharedPreferences.getInstance(mContext).getChannelId("gcm");
        for (Map<String, String> subscription : mServer.onePush.subscriptions()) {
            if ("user".equals(subscription.get("target_type")) && token.equals(subscription.get("channel_id"))
                    && "mail".equals(subscription.get("producer_id"))) {
                return subscription;
            }
        }
        return null;
    }

    /**
     * Matches all four fields; a null channel id matches nothing, so callers may pass a token that
     * is not stored yet.
     */
    private Map<String, String> subscription(String channelType, String channelId, String producer, String target) {
        for (Map<String, String> subscription : mServer.onePush.subscriptions()) {
            if (channelType.equals(subscription.get("channel_type")) && channelId != null
                    && channelId.equals(subscription.get("channel_id")) && producer.equals(subscription.get("producer_id"))
                    && target.equals(subscription.get("target_id"))) {
                return subscription;
            }
        }
        return null;
    }

    /** A result callback a test waits for. */
    static final class Result implements RTIPush.ISubResult, AgentHost.Condition {
        /**
         * volatile makes the value written by the completion callback visible to the thread
         * checking met; null means not yet completed.
         */
        private volatile RTPushError mError;

        @Override
        public void onCompleted(RTPushError error) {
            mError = error;
        }

        @Override
        public boolean met() {
            return mError != null;
        }

        /**
         * Returns null until onCompleted has run.
         */
        RTPushError get() {
            return mError;
        }
    }
}
