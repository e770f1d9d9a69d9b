/*
 * Drives the read-notification action through NotificationService under Robolectric and checks two
 * effects. The PendingIntent carried in the extras must be fired as a broadcast. An event must
 * also reach the server returned by SnoopyTest.start(), carrying the topic, text and message ID
 * copied from the intent.
 */
package com.yahoo.platform.mobile.messaging.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.yahoo.mobile.client.android.snoopy.SnoopyTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    @Test
    public void readNotificationOpensTheAppAndIsLogged() throws Exception {
        StandInServer server = SnoopyTest.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent read = new Intent(context, NotificationService.class).setAction("ACTION_MESSAGING_READ_NOTIF");
        // This broadcast PendingIntent under appPendingIntent is what the service is expected to
        // send; its action is the one the loop below looks for.
        read.putExtra("appPendingIntent", PendingIntent.getBroadcast(context, 0, new Intent("com.yahoo.presto.OPEN_CHAT"), 0));
        read.putExtra("topic", "weather");
        read.putExtra("txt", "Rain\tlater");
        read.putExtra("messageID", "mid-42");

        // The service is created and started with the read intent directly, with startId 1. Idling
        // the main looper afterwards runs whatever the service posted there before the broadcasts
        // are inspected.
        Robolectric.buildService(NotificationService.class, read).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        boolean opened = false;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // The |= keeps the flag true once any broadcast has matched, so other broadcasts and
            // their order don't matter.
            opened |= "com.yahoo.presto.OPEN_CHAT".equals(sent.getAction());
        }
        assertTrue(opened);
        // The matcher picks out only the event whose pp object names msgsdk_read_notification and
        // this message ID, skipping anything else the server received.
        JSONObject event = SnoopyTest.awaitEvent(server, new SnoopyTest.Matcher() {
            @Override
            public boolean matches(JSONObject event) throws Exception {
                JSONObject pp = event.optJSONObject("pp");
                return pp != null && "msgsdk_read_notification".equals(pp.optString("_E"))
                        && "mid-42".equals(pp.optString("msg_id"));
            }
        }, true).getJSONObject("pp");
        assertEquals("weather", event.getString("msg_topc"));
        // The tab in the extra's text is expected to arrive as a single space.
        assertEquals("Rain later", event.getString("msg_txt"));
        assertEquals("remote", event.getString("msg_type"));
    }
}
