/*
 * Feeds RemoteMessage objects built from string bundles straight into onMessageReceived of a
 * service that Robolectric creates. It then checks the results in default preferences, the
 * database and the notification manager. Each test signs in a fresh user, and most group tests
 * store the conversation first with store(). Conversation changes are checked right after the
 * call, while stored messages and notifications are polled with TestHost.await.
 */
package com.yahoo.presto.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.yahoo.presto.TestHost;
import com.yahoo.presto.data.PrestoConversation;
import com.yahoo.presto.db.DatabaseUtil;
import com.yahoo.presto.db.IPrestoContentProvider;
import com.yahoo.presto.event.NewFCMRegEvent;
import com.yahoo.presto.utils.ConversationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrestoFCMMessagingServiceTest {

    /**
     * A fixed ISO-8601 string sent in the timestamp field of every message built here.
     */
    private static final String TIMESTAMP = "2017-03-14T21:26:00.000Z";

    private Application mApp;
    private String mYid;
    private PrestoFCMMessagingService mService;
    /**
     * Filled by onEvent once a test registers this object on the default EventBus.
     */
    private final List<NewFCMRegEvent> mRegEvents = new ArrayList<NewFCMRegEvent>();

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mYid = TestHost.signIn("fcm-reader");
        // create() runs the service's onCreate, so the service is ready before any message is
        // handed to it.
        mService = Robolectric.buildService(PrestoFCMMessagingService.class).create().get();
    }

    @Subscribe
    public void onEvent(NewFCMRegEvent event) {
        mRegEvents.add(event);
    }

    @Test
    public void registrationAckOfThisTokenAndUserIsAcknowledged() {
        // Registering inside this test rather than in setUp limits event collection to the
        // acknowledgement test.
        EventBus.getDefault().register(this);
        String token = FirebaseInstanceId.getInstance().getToken();
        // An acknowledgement that names a token other than the current one must leave the flag
        // unset.
        mService.onMessageReceived(remote("type", "REGISTRATION_ACK", "to", mYid, "registration_id", "an-old-token"));
        assertFalse(acknowledged());
        mService.onMessageReceived(remote("type", "REGISTRATION_ACK", "to", mYid, "registration_id", token));
        assertTrue(acknowledged());
        // Exactly one NewFCMRegEvent is posted, for the matching acknowledgement only.
        assertEquals(1, mRegEvents.size());
    }

    @Test
    public void memberAddedStoresTheNewGroupAndItsStatusMessage() throws Exception {
        // No store() is called first, so the service builds the group from group_info alone,
        // taking name as the title and bot_chat_alias as the bot.
        mService.onMessageReceived(groupEvent("GROUP_MEMBER_ADDED", "g1", "s1", "bob", mYid, "bob"));
        PrestoConversation group = ConversationHelper.getConversationByYid(mApp, "g1", mYid);
        assertEquals("Weather", group.getTitle());
        assertEquals("weather", group.getBotParticipant());
        assertTrue(group.containsParticipant("bob"));
        // The event's msg_id is also stored as a status message in the conversation.
        awaitMessage("s1");
    }

    @Test
    public void removingTheUserDeletesTheConversation() throws Exception {
        store("g2");
        mService.onMessageReceived(groupEvent("GROUP_MEMBER_ADDED", "g2", "s2", "bob", mYid, "bob"));
        awaitMessage("s2");
        // Here the affected member is this user, so the whole conversation goes, along with the
        // status message stored for s2.
        mService.onMessageReceived(groupEvent("GROUP_MEMBER_REMOVED", "g2", "s3", mYid, "bob"));
        assertNull(ConversationHelper.getConversationByYid(mApp, "g2", mYid));
        assertFalse(DatabaseUtil.messageIdExists(mApp, "s2"));
    }

    @Test
    public void someoneLeavingUpdatesTheGroupWithAStatusMessage() throws Exception {
        store("g3");
        // The affected member leaves, group_info lists only this user, and the stored participants
        // follow that list.
        mService.onMessageReceived(groupEvent("GROUP_MEMBER_LEFT", "g3", "s4", "bob", mYid));
        assertFalse(ConversationHelper.getConversationByYid(mApp, "g3", mYid).containsParticipant("bob"));
        awaitMessage("s4");
    }

    @Test
    public void groupInfoUpdatesChangeStoredGroupsOnly() throws Exception {
        store("g4");
        mService.onMessageReceived(groupEvent("GROUP_INFO_UPDATED", "g4", "s5", "bob", mYid, "bob"));
        // g5 was never stored, so its update creates no conversation and writes no status message.
        mService.onMessageReceived(groupEvent("GROUP_INFO_UPDATED", "g5", "s6", "bob", mYid, "bob"));
        assertTrue(ConversationHelper.getConversationByYid(mApp, "g4", mYid).containsParticipant("bob"));
        assertNull(ConversationHelper.getConversationByYid(mApp, "g5", mYid));
        awaitMessage("s5");
        // s6 is checked only after s5 has arrived, giving it as long to appear as s5 had.
        assertFalse(DatabaseUtil.messageIdExists(mApp, "s6"));
    }

    @Test
    public void botMessageIsStoredOnceAndNotified() throws Exception {
        store("g6");
        // messages is a JSON array of bot messages, each with its own msg_id; notification carries
        // a title, a body and a badge.
        RemoteMessage message = remote("type", "GROUP_MESSAGE", "to", mYid, "channel", "g6", "from_bot", "weather",
                "batch_id", "b1", "timestamp", TIMESTAMP,
                "messages", "[{\"type\":\"text\",\"text\":\"Sunny\",\"msg_id\":\"t1\",\"suggested_responses\":[\"More\"]}]",
                "notification", "{\"title\":\"Weather\",\"body\":\"Sunny\",\"badge\":\"1\"}");
        mService.onMessageReceived(message);
        awaitMessage("t1");
        Notification notification = awaitNotification();
        assertEquals("Sunny", shadowOf(notification).getContentText());

        // Delivering the same message again must not add a second row with msg_id t1.
        mService.onMessageReceived(message);
        // The condition is always true; the call only gives queued work from the second delivery a
        // chance to run before the rows are counted.
        TestHost.await("the main looper", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return true;
            }
        });
        Cursor rows = mApp.getContentResolver().query(IPrestoContentProvider.CONTENT_MESSAGES_URI, null,
                "messageId=?", new String[]{"t1"}, null);
        assertEquals(1, rows.getCount());
        rows.close();
    }

    @Test
    public void aNotificationWithoutABadgeKeepsItsTitleAndText() throws Exception {
        store("g7");
        // Same shape as the previous message, but with no badge key in notification.
        mService.onMessageReceived(remote("type", "GROUP_MESSAGE", "to", mYid, "channel", "g7", "from_bot", "weather",
                "batch_id", "b2", "timestamp", TIMESTAMP,
                "messages", "[{\"type\":\"text\",\"text\":\"Rain\",\"msg_id\":\"t2\"}]",
                "notification", "{\"title\":\"Weather\",\"body\":\"Rain\"}"));
        Notification notification = awaitNotification();
        assertEquals("Weather", shadowOf(notification).getContentTitle());
        assertEquals("Rain", shadowOf(notification).getContentText());
    }

    /** The one notification posted, once it is there. */
    private Notification awaitNotification() throws Exception {
        // Polls until exactly one notification is posted; any other count keeps the wait going.
        final NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        TestHost.await("the notification", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(notifications).getAllNotifications().size() == 1;
            }
        });
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    private boolean acknowledged() {
        // Reads the flag set by an accepted registration acknowledgement; false when the key is
        // absent.
        return PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("registration_acknowledged", false);
    }

    /**
     * Stores a conversation for this user with the weather bot and two participants, this user and
     * bob, and asserts that it can be found before the test goes on.
     */
    private void store(String conversationId) {
        PrestoConversation conversation = new PrestoConversation();
        conversation.setConversationId(conversationId);
        conversation.setUserId(mYid);
        conversation.addBotParticipant("weather");
        conversation.addParticipant(mYid);
        conversation.addParticipant("bob");
        DatabaseUtil.silentAddConversation(mApp, conversation);
        assertNotNull(ConversationHelper.getConversationByYid(mApp, conversationId, mYid));
    }

    /**
     * Polls until a row with this message id exists, using the id in the wait's label.
     */
    private void awaitMessage(final String messageId) throws Exception {
        TestHost.await("message " + messageId, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DatabaseUtil.messageIdExists(mApp, messageId);
            }
        });
    }

    /** A group event from user "from", about the affected users, the group then having members. */
    private RemoteMessage groupEvent(String type, String conversationId, String messageId, String affected, String... members) {
        StringBuilder memberList = new StringBuilder();
        for (String member : members) {
            // Commas go before every entry but the first, so two members a and b give
            // {"user_id":"a"},{"user_id":"b"} inside the array brackets.
            memberList.append(memberList.length() == 0 ? "" : ",").append("{\"user_id\":\"").append(member).append("\"}");
        }
        // conversation_id names the group here, where GROUP_MESSAGE uses channel. batch_id is
        // derived from msg_id, so s1 gives bs1. members holds only the affected user, while
        // group_info lists the group as it is after the change.
        return remote("type", type, "to", mYid, "conversation_id", conversationId, "msg_id", messageId,
                "timestamp", TIMESTAMP, "from_user", "carol", "batch_id", "b" + messageId,
                "members", "[{\"user_id\":\"" + affected + "\"}]",
                "group_info", "{\"name\":\"Weather\",\"bot_chat_alias\":\"weather\",\"members\":[" + memberList + "]}");
    }

    /**
     * keysAndValues must hold an even number of entries, read as key, value pairs; every value is
     * put as a string after the fixed from entry.
     */
    private static RemoteMessage remote(String... keysAndValues) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "inferno.search.yahoo.com");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }
}
