/*
 * Checks MessageFilter on bot message batches and on FCM group events. The batch test feeds five
 * entries and expects three messages: a text with a mixed suggestion list, an image and a
 * carousel. The typing entry and the text entry that has no text are dropped. The group test
 * builds a RemoteMessage from a Bundle and reads the conversation, the affected members and the
 * registration id from it; when group_info loses its name and members, no conversation is built.
 */
package com.yahoo.presto.bot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.yahoo.presto.data.PrestoConversation;
import com.yahoo.presto.data.PrestoMessage;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageFilterTest {

    @Test
    public void aBatchBecomesTheAppsMessagesOfTheKnownTypes() {
        PrestoConversation conversation = new PrestoConversation();
        conversation.setConversationId("c1");
        conversation.setTitle("Weather");
        String batch = "["
                + "{\"type\":\"text\",\"text\":\"Sunny\",\"msg_id\":\"m1\",\"suggested_responses\":[\"More\",{\"text\":\"Map\",\"payload\":\"MAP\"}]},"
                + "{\"type\":\"image\",\"asset_url\":\"https://img.example/sun.png\",\"title\":\"Sun\",\"msg_id\":\"m2\"},"
                + "{\"type\":\"show-typing\",\"duration_ms\":500},"
                + "{\"type\":\"text\",\"msg_id\":\"m3\"},"
                + "{\"type\":\"carousel\",\"msg_id\":\"m4\",\"elements\":[]}]";

        List<PrestoMessage> messages = MessageFilter.parseMessage(batch, "b1", "2017-03-14T21:26:00.000Z", "weather", conversation);

        assertEquals(3, messages.size());
        PrestoMessage text = messages.get(0);
        assertEquals("m1", text.getMessageId());
        // The messages carry no time of their own, so the batch timestamp becomes each message's
        // UTC milliseconds.
        assertEquals(1489526760000L, text.mTimeStampUTCMillis);
        assertEquals("Sunny", MessageFilter.extractPrestoTextData(text));
        // Index 1 is the object suggestion, which keeps its payload; the plain string More sits at
        // index 0.
        assertEquals("MAP", text.getSuggestedResponses().get(1).payload);
        // The sender's display name comes from the conversation title, not from the bot id.
        assertEquals("Weather", text.senderDisplayName);
        PrestoMessage image = messages.get(1);
        assertEquals(2, image.getMessageType());
        assertEquals("https://img.example/sun.png", MessageFilter.extractPrestoMediaUrl(image));
        assertEquals("Sun", MessageFilter.extractMsgTitle(image));
        // An image without attribution gives an empty string rather than null.
        assertEquals("", MessageFilter.extractPrestoMediaAttributionUrl(image));
        // The carousel keeps its id even though its elements list is empty.
        assertEquals(5, messages.get(2).getMessageType());
        assertEquals("m4", messages.get(2).getMessageId());
        // A batch holding a non-object entry and a text entry without text gives an empty list.
        assertTrue(MessageFilter.parseMessage("[{\"type\":\"text\"},7]", "b", "2017-03-14T21:26:00.000Z", "weather", conversation).isEmpty());
    }

    @Test
    public void groupEventsGiveTheGroupAndTheAffectedUsers() {
        Bundle data = new Bundle();
        data.putString("type", "GROUP_MEMBER_ADDED");
        data.putString("conversation_id", "g1");
        data.putString("members", "[{\"user_id\":\"bob\"},{\"user_id\":\"carol\"}]");
        data.putString("group_info", "{\"name\":\"Weather\",\"bot_chat_alias\":\"weather\","
                + "\"members\":[{\"user_id\":\"ann\"},{\"user_id\":\"bob\"},{\"user_id\":\"carol\"}]}");
        data.putString("registration_id", "token-1");
        // The RemoteMessage is built straight from the Bundle, so its data holds these strings.
        RemoteMessage message = new RemoteMessage(data);

        PrestoConversation group = MessageFilter.createConversationFromIncomingNetworkRequest(message, "ann");
        assertEquals("g1", group.getConversationId());
        assertEquals("weather", group.getBotParticipant());
        // Participants come from group_info's members, in order and including the receiving user;
        // the top-level members field lists only the added ones.
        assertEquals(Arrays.asList("ann", "bob", "carol"), group.getParticipants());
        assertEquals("ann", group.getUserId());
        // The affected users come from the top-level members field, not from the group's full
        // list.
        assertEquals(Arrays.asList("bob", "carol"), MessageFilter.getAffectedYid(message));
        // The string overload reads a members array from raw JSON.
        assertEquals(Arrays.asList("dan"), MessageFilter.getAffectedYid("{\"members\":[{\"user_id\":\"dan\"}]}"));
        assertEquals("token-1", MessageFilter.extractRegistrationIdFromRegistrationAcknowledgement(message));

        data.putString("group_info", "{\"bot_chat_alias\":\"weather\",\"members\":[]}");
        // Once group_info has no name and an empty members list, no conversation is built.
        assertNull(MessageFilter.createConversationFromIncomingNetworkRequest(new RemoteMessage(data), "ann"));
    }
}
