/*
 * Runs the push agent end to end against StandInServer's push side, in steps that each depend on
 * the one before. The agent is started and the test waits for its device to connect. An app token
 * is requested and checked to belong to that device. A message pushed on that token must be
 * broadcast to the app with exactly one ack back. Finally a server-side reset must produce a RESET
 * broadcast. Every wait goes through AgentHost, which runs the services the agent starts.
 */
package com.yahoo.platform.mobile.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Push;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushAgentTest {

    /**
     * The broadcast action the delivered notification is expected under.
     */
    private static final String NOTIFICATION_ACTION = "com.yahoo.snp.android.notif.com.yahoo.presto";

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final AgentHost mHost = new AgentHost();
    private StandInServer mServer;

    @Before
    public void setUp() throws Exception {
        // The static SDK state is cleared before the server starts, so no agent state from an
        // earlier test talks to it.
        AgentHost.reset();
        mServer = StandInServer.start();
    }

    @Test
    public void agentRegistersConnectsAndDeliversNotifications() throws Exception {
        YSNPAPI.startPushAgent(mContext, null);
        mHost.runUntil("the agent to connect", new AgentHost.Condition() {
            @Override
            public boolean met() {
                Push.Device device = mServer.push.device(deviceId());
                // The server knows no device until the agent has registered, hence the null check
                // before isConnected.
                return device != null && device.isConnected();
            }
        });
        final Push.Device device = mServer.push.device(deviceId());

        // Only a positive return is checked here; the token itself arrives later in a
        // GET_APP_TOKEN_RSP broadcast.
        assertTrue(YSNPAPI.getAppTopken(1, false, mContext) > 0);
        mHost.runUntil("the app token", new AgentHost.Condition() {
            @Override
            public boolean met() {
                return !mHost.broadcasts("com.yahoo.snp.android.GET_APP_TOKEN_RSP").isEmpty();
            }
        });
        Intent tokenRsp = mHost.broadcasts("com.yahoo.snp.android.GET_APP_TOKEN_RSP").get(0);
        // A result of 0 is expected; the default of -1 makes a missing extra fail too.
        assertEquals(0, tokenRsp.getIntExtra("result", -1));
        String token = tokenRsp.getStringExtra("appToken");
        // The first element of tokenOwner's array must be the connected device's ID.
        assertEquals(device.id, mServer.push.tokenOwner(token)[0]);

        assertTrue(mServer.push.send(token, "onepush", "news", "{\"spsh\":{\"alert\":{\"body\":\"hello\"}}}"));
        mHost.runUntil("the notification and its ack", new AgentHost.Condition() {
            @Override
            public boolean met() {
                // Both the broadcast and exactly one ack are required, so a second ack for the
                // same push would keep this waiting until the timeout.
                return !mHost.broadcasts(NOTIFICATION_ACTION).isEmpty() && device.acks() == 1;
            }
        });
        Intent notification = mHost.broadcasts(NOTIFICATION_ACTION).get(0);
        assertEquals("hello", new JSONObject(notification.getStringExtra("notification"))
                .getJSONObject("spsh").getJSONObject("alert").getString("body"));
        assertEquals("news", notification.getStringExtra("topicID"));

        assertTrue(mServer.push.reset(device.id));
        mHost.runUntil("the reset", new AgentHost.Condition() {
            @Override
            public boolean met() {
                return !mHost.broadcasts("com.yahoo.snp.android.RESET").isEmpty();
            }
        });
    }

    /**
     * Reads the device ID from the agent's SNPConfig for index 1 anew on every call, so each poll
     * sees the current value.
     */
    private String deviceId() {
        return new SNPConfig(mContext).getConfig(1).getDeviceID();
    }
}
