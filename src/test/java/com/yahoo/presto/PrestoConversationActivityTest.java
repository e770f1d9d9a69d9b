/*
 * Drives PrestoConversationActivity against StandInServer with a signed-in user. Bot messages are
 * injected as FCM data messages through PrestoFCMMessagingService, and what the user sends is
 * checked in the server's stored messages. conversationWith creates each conversation on the
 * server and in the local database before a screen opens. botMessage builds the payload, shown
 * searches the visible view tree for a text, clickable climbs to the view that handles a tap, and
 * awaitOnServer polls the server's messages. Every wait goes through TestHost.await, because
 * replies, loads and UI updates arrive asynchronously.
 */
package com.yahoo.presto;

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
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.yahoo.presto.bot.LiveBotListManager;
import com.yahoo.presto.data.PrestoConversation;
import com.yahoo.presto.db.DatabaseUtil;
import com.yahoo.presto.deeplink.DeepLinkInformation;
import com.yahoo.presto.deeplink.DeeplinkManager;
import com.yahoo.presto.firebase.PrestoFCMMessagingService;
import com.yahoo.presto.networking.NetworkUtil;
import com.yahoo.squidi.DependencyInjectionService;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The conversation screen: opened from a notification, sending typed text and suggested replies,
 * the bot's answers coming back through FCM, and the kinds of message it draws.
 */
@RunWith(RobolectricTestRunner.class)
public class PrestoConversationActivityTest {

    private Application mApp;
    private StandInServer mServer;
    private String mYid;
    private LiveBotListManager mLive;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = StandInServer.start();
        mYid = TestHost.signIn("chatter");
        mLive = TestHost.liveBots();
    }

    @Test
    public void aNotificationOpensItsConversation() throws Exception {
        PrestoConversation conversation = conversationWith("weather");
        // The service is built without an intent, and its message handler is called directly with
        // the bot's payload.
        PrestoFCMMessagingService fcm = Robolectric.buildService(PrestoFCMMessagingService.class).create().get();
        fcm.onMessageReceived(botMessage(conversation, "[{\"type\":\"text\",\"text\":\"Sunny\",\"msg_id\":\"n1\"}]"));
        final NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        TestHost.await("the notification", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exactly one notification is expected, so a duplicate would keep this waiting.
                return shadowOf(notifications).getAllNotifications().size() == 1;
            }
        });
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The content intent holds a stack of intents: the main screen at the bottom and the
        // conversation screen on top.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(PrestoMainActivity.class.getName(), stack[0].getComponent().getClassName());

        // Opening with the top intent is what tapping the notification would start after the main
        // screen.
        final PrestoConversationActivity chat = Robolectric.buildActivity(PrestoConversationActivity.class, stack[1]).setup().get();
        TestHost.await("the message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(chat.findViewById(R.id.messagesRecyclerView), "Sunny") != null;
            }
        });
        // The text's parent is taken as the message row, so that row's timestamp view can be
        // found.
        View row = (View) shown(chat.findViewById(R.id.messagesRecyclerView), "Sunny").getParent();
        // The single message here is also the oldest one, which is the case that shows its time.
        assertTrue("the oldest message shows its time", row.findViewById(R.id.timestamp).isShown());
        assertEquals("Weather", ((TextView) chat.findViewById(R.id.titleTextView)).getText().toString());
        // Opening the conversation clears its notification.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void theBotsReplyToWhatTheUserTypesShows() throws Exception {
        // The token is read up front so the wait below can look for it in the server's
        // registrations.
        final String token = FirebaseInstanceId.getInstance().getToken();
        final PrestoConversationActivity chat = open(conversationWith("weather"));
        // The bot's answer comes back through FCM, so the server must hold this device's token
        // before anything is sent.
        TestHost.await("the FCM registration", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mServer.app.registrations(mYid).contains(token);
            }
        });
        ((EditText) chat.findViewById(R.id.messageEditText)).setText("Snow?");
        chat.findViewById(R.id.sendButton).performClick();
        TestHost.await("the reply", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The server's reply is the bot's name, " got ", and the user's text in quotes:
                // "Snow?" comes back as Weather got "Snow?".
                return shown(chat.findViewById(R.id.messagesRecyclerView), "Weather got \"Snow?\".") != null;
            }
        });
        // The user's own message must be shown as well.
        assertNotNull(shown(chat.findViewById(R.id.messagesRecyclerView), "Snow?"));
    }

    @Test
    public void aSuggestedReplyIsSent() throws Exception {
        final PrestoConversation conversation = conversationWith("news");
        // One bot message offering two suggested responses, Tech and Sports.
        Robolectric.buildService(PrestoFCMMessagingService.class).create().get().onMessageReceived(botMessage(conversation,
                "[{\"type\":\"text\",\"text\":\"Which?\",\"msg_id\":\"s1\",\"suggested_responses\":[\"Tech\",\"Sports\"]}]"));
        final PrestoConversationActivity chat = open(conversation);
        final View suggestions = chat.findViewById(R.id.suggestedResponsesView);
        TestHost.await("the suggestions", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both are required: the suggestion bar visible and the Tech text drawn in it.
                return suggestions.getVisibility() == View.VISIBLE && shown(suggestions, "Tech") != null;
            }
        });
        // The text view may not handle taps itself, so the tap goes to its nearest ancestor with a
        // listener.
        clickable(shown(suggestions, "Tech")).performClick();
        // A tapped suggestion is sent as an ordinary message with its text.
        awaitOnServer(conversation, "Tech");
    }

    @Test
    public void carouselsAndImagesAreDrawn() throws Exception {
        final PrestoConversation conversation = conversationWith("news");
        // The payload is an image with a title, then a carousel of two cards. The first card has a
        // subtitle and its own suggested response, Read.
        Robolectric.buildService(PrestoFCMMessagingService.class).create().get().onMessageReceived(botMessage(conversation,
                "[{\"type\":\"image\",\"asset_url\":\"https://inferno.search.yahoo.com/img/moon.png\",\"title\":\"The moon\",\"msg_id\":\"i1\"},"
                + "{\"type\":\"carousel\",\"msg_id\":\"c1\",\"elements\":["
                + "{\"type\":\"text\",\"text\":\"First story\",\"subtitle\":\"Today\",\"suggested_responses\":[\"Read\"]},"
                + "{\"type\":\"image\",\"title\":\"Second story\",\"asset_url\":\"https://inferno.search.yahoo.com/img/2.png\"}]}]"));
        final PrestoConversationActivity chat = open(conversation);
        final View messages = chat.findViewById(R.id.messagesRecyclerView);
        TestHost.await("the carousel", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait is on the carousel's first card; the image title is then read without
                // waiting.
                return shown(messages, "First story") != null;
            }
        });
        TextView title = shown(messages, "The moon");
        // The image view is looked up in the same parent as its title.
        assertTrue(((ViewGroup) title.getParent()).findViewById(R.id.image) instanceof ImageView);
        // A card's own suggestion is sent as well.
        clickable(shown(messages, "Read")).performClick();
        awaitOnServer(conversation, "Read");
    }

    @Test
    public void aDeepLinksMessageIsSentWhenItsBotsChatOpens() throws Exception {
        PrestoConversation conversation = conversationWith("weather");
        DeeplinkManager links = DependencyInjectionService.getInstance(DeeplinkManager.class);
        // The deep link names the weather bot and carries a text; opening that bot's chat should
        // send the text.
        links.setLastDeepLinkInformation(new DeepLinkInformation("weather", null, "Rain in Paris?", null));
        open(conversation);
        awaitOnServer(conversation, "Rain in Paris?");
        // Once sent, the deep link is cleared, so a later open does not send it again.
        assertNull(links.getLastDeepLinkInformation());
    }

    @Test
    public void theBotGreetsANewUserOnlyOnTheFirstOpen() throws Exception {
        PrestoConversation conversation = conversationWith("weather");
        open(conversation);
        awaitOnServer(conversation, "Hi, I'm Weather. " + mLive.getBotById("weather").getBotDescription());
        // A message is sent and its reply awaited after the second open, so the greetings are
        // counted only after that open has had time to run.
        final PrestoConversationActivity again = open(conversation);
        ((EditText) again.findViewById(R.id.messageEditText)).setText("Wind?");
        again.findViewById(R.id.sendButton).performClick();
        awaitOnServer(conversation, "Weather got \"Wind?\".");
        int greetings = 0;
        for (JSONObject message : mServer.app.messages(conversation.getConversationId())) {
            if (message.optString("text").startsWith("Hi, I'm")) {
                greetings++;
            }
        }
        assertEquals(1, greetings);
    }

    @Test
    public void theTypingIndicatorShowsUntilTheBotsMessageArrives() throws Exception {
        final String token = FirebaseInstanceId.getInstance().getToken();
        final PrestoConversationActivity chat = open(conversationWith("news"));
        TestHost.await("the FCM registration", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mServer.app.registrations(mYid).contains(token);
            }
        });
        ((EditText) chat.findViewById(R.id.messageEditText)).setText("Busy?");
        chat.findViewById(R.id.sendButton).performClick();
        // The indicator is awaited after the send and before the reply.
        TestHost.await("the typing indicator", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chat.findViewById(R.id.typingIndicator).isShown();
            }
        });
        TestHost.await("the reply", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(chat.findViewById(R.id.messagesRecyclerView), "News got \"Busy?\".") != null;
            }
        });
        // Idling runs the UI updates posted with the reply, so the indicator's hiding has happened
        // before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(chat.findViewById(R.id.typingIndicator).isShown());
    }

    @Test
    public void scrollingToTheTopLoadsOlderMessages() throws Exception {
        PrestoConversation conversation = conversationWith("news");
        StringBuilder messages = new StringBuilder("[");
        // Builds a JSON array of 30 texts, "Story 1" to "Story 30", with IDs p1 to p30; every
        // element except the first is preceded by a comma.
        for (int i = 1; i <= 30; i++) {
            messages.append(i == 1 ? "" : ",").append("{\"type\":\"text\",\"text\":\"Story ").append(i)
                    .append("\",\"msg_id\":\"p").append(i).append("\"}");
        }
        Robolectric.buildService(PrestoFCMMessagingService.class).create().get().onMessageReceived(
                botMessage(conversation, messages.append("]").toString()));
        final PrestoConversationActivity chat = open(conversation);
        final RecyclerView list = (RecyclerView) chat.findViewById(R.id.messagesRecyclerView);
        TestHost.await("the first page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(list, "Story 30") != null;
            }
        });
        // Fewer than 30 items means the screen loaded only a first page.
        assertTrue(list.getAdapter().getItemCount() < 30);
        TestHost.await("the oldest message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll scrolls to the last adapter position and then one pixel back, giving
                // the list a fresh scroll. The loop ends once "Story 1" is shown.
                list.scrollToPosition(list.getAdapter().getItemCount() - 1);
                list.scrollBy(0, -1);
                return shown(list, "Story 1") != null;
            }
        });
    }

    private PrestoConversation conversationWith(String botId) {
        PrestoConversation conversation = new PrestoConversation().initializeConversationWithBot(mLive.getBotById(botId));
        conversation.setUserId(mYid);
        // The server assigns the conversation ID; blocking here gives it before the conversation
        // is stored.
        conversation.setConversationId(NetworkUtil.createConversation(conversation, mApp).toBlocking().single());
        // The conversation is stored locally as well, alongside the server copy.
        DatabaseUtil.silentAddConversation(mApp, conversation);
        return conversation;
    }

    /** The screen as the conversation list opens it. */
    private PrestoConversationActivity open(PrestoConversation conversation) {
        return Robolectric.buildActivity(PrestoConversationActivity.class,
                new Intent(mApp, PrestoConversationActivity.class).putExtra("conversation", conversation)).setup().get();
    }

    private void awaitOnServer(final PrestoConversation conversation, final String text) throws Exception {
        TestHost.await("\"" + text + "\" on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                for (JSONObject message : mServer.app.messages(conversation.getConversationId())) {
                    if (text.equals(message.optString("text"))) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** The bot's FCM data message to this user, as the app server sends it. */
    private RemoteMessage botMessage(PrestoConversation conversation, String messages) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "inferno.search.yahoo.com");
        bundle.putString("type", "DIRECT_MESSAGE");
        bundle.putString("to", mYid);
        bundle.putString("channel", conversation.getConversationId());
        bundle.putString("from_bot", conversation.getBotParticipant());
        // System.nanoTime makes the batch ID differ for every message built in a run.
        bundle.putString("batch_id", "b" + System.nanoTime());
        // A fixed timestamp.
        bundle.putString("timestamp", "2017-03-14T21:26:00.000Z");
        bundle.putString("messages", messages);
        // The notification title is the conversation's title.
        bundle.putString("notification", "{\"title\":\"" + conversation.getTitle() + "\",\"body\":\"New\",\"badge\":\"1\"}");
        return new RemoteMessage(bundle);
    }

    /** The TextView under root that shows the text, or null. */
    private static TextView shown(View root, String text) {
        // A depth-first search that returns the first match in child order. isShown also requires
        // every ancestor to be visible, so hidden copies of the text are skipped.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())
                && root.isShown()) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = shown(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view itself or its nearest clickable parent. */
    private static View clickable(View view) {
        // The climb stops at the first view with a click listener, or at the top view whose parent
        // is not a View, which is returned even if it has no listener.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view;
    }
}
