/*
 * Exercises smart notifications on Robolectric in two tests. In the first, a push message with a
 * smart field must schedule an RTC_WAKEUP alarm, and firing that alarm must post a notification
 * titled with the alert body. In the second, a notification scheduled for a fixed time must be
 * re-armed at the same trigger time by the boot receiver. AgentHost runs the main looper and any
 * started services while each wait polls, and setUp clears the push SDK's static state so each
 * test starts as a fresh process would.
 */
package com.yahoo.platform.mobile.messaging.smart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.yahoo.platform.mobile.crt.service.push.MessagingSDKGCMReceiver;
import com.yahoo.platform.mobile.crt.service.push.RTPushConfig.MessagingChannel;
import com.yahoo.platform.mobile.crt.service.push.RTPushService;
import com.yahoo.platform.mobile.push.AgentHost;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SmartNotificationTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance per test, so each test gets its own AgentHost, which keeps the
     * service instances it started across its runUntil calls.
     */
    private final AgentHost mHost = new AgentHost();
    private final AlarmManager mAlarms = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

    @Before
    public void setUp() throws Exception {
        // The reset must come first, or SDK singletons held in statics would survive from the
        // previous test into this one.
        AgentHost.reset();
        StandInServer.start();
    }

    @Test
    public void smartMessageIsScheduledAndShownWhenItsAlarmFires() throws Exception {
        // The GCM channel's RTPushService singleton is created before the message is handed to the
        // receiver.
        RTPushService.getInstance(mContext, MessagingChannel.GCM);
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // The meta object carries the topic and the smart field; the alert body in spsh is what
        // the notification title is later checked against.
        message.putExtra("meta", "{\"topic\":\"food\",\"smart\":\"I\"}");
        message.putExtra("spsh", "{\"alert\":{\"body\":\"Lunch is ready\"}}");
        new MessagingSDKGCMReceiver().onReceive(mContext, message);

        ShadowAlarmManager.ScheduledAlarm alarm = awaitAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // Sending the alarm's PendingIntent does here what AlarmManager would do at the trigger
        // time. The notification then comes through whatever services that starts, which runUntil
        // runs.
        alarm.operation.send();
        final NotificationManager notifications = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mHost.runUntil("the notification", new AgentHost.Condition() {
            @Override
            public boolean met() {
                // Notification id 0 is the one checked; polling stops as soon as it exists.
                return shadowOf(notifications).getNotification(0) != null;
            }
        });
        Notification shown = shadowOf(notifications).getNotification(0);
        assertEquals("Lunch is ready", shown.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void bootRearmsTheWaitingNotifications() throws Exception {
        SimpleDateFormat gmt = new SimpleDateFormat("yyMMddHHmm", Locale.US);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The time is 24 hours from now, formatted as yyMMddHHmm in GMT, so it always lies in the
        // future. For example, a run at 10:15 GMT gives a string ending in 1015 for the following
        // day.
        String tomorrow = gmt.format(new Date(System.currentTimeMillis() + 24 * 3600 * 1000L));
        YSmartNotificationManager.getInstance(mContext).manageSmartNotification(new JSONObject(
                "{\"meta\":{\"smart\":\"G" + tomorrow + "\"},\"spsh\":{\"alert\":{\"body\":\"Sale starts\"}}}"));
        ShadowAlarmManager.ScheduledAlarm alarm = awaitAlarm();
        // Cancelling leaves no scheduled alarm, so the next awaitAlarm can only succeed if the
        // boot receiver schedules one again.
        mAlarms.cancel(alarm.operation);

        new SmartNotificationOnBootReceiver().onReceive(mContext, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Equal trigger times show that the boot path re-arms at the time first computed, not at a
        // fresh one.
        assertEquals(alarm.getTriggerAtMs(), awaitAlarm().getTriggerAtMs());
    }

    /**
     * Polls through runUntil, up to its deadline, until the shadow AlarmManager holds any alarm,
     * then returns the next one. Peeking leaves it scheduled, which is why the boot test cancels
     * it itself.
     */
    private ShadowAlarmManager.ScheduledAlarm awaitAlarm() throws Exception {
        mHost.runUntil("the alarm", new AgentHost.Condition() {
            @Override
            public boolean met() {
                return shadowOf(mAlarms).peekNextScheduledAlarm() != null;
            }
        });
        return shadowOf(mAlarms).peekNextScheduledAlarm();
    }
}
