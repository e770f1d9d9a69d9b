/*
 * Exercises the networking helpers against a local server started before each test, which records
 * the requests it gets and keeps app-side state that the assertions read back through mServer.app.
 * That state covers registrations, conversation members, messages, stored deep links and
 * verification codes. Each test signs a user in through TestHost, then calls NetworkUtil directly
 * or blocks on the observables it returns. Where the server's work finishes later, the test polls
 * with TestHost.await. The private helper bot builds the conversation most calls take, and
 * awaitMembers and awaitMessages wrap the polling.
 */
package com.yahoo.presto.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.iid.FirebaseInstanceId;
import com.yahoo.presto.TestHost;
import com.yahoo.presto.data.PrestoBotInfo;
import com.yahoo.presto.data.PrestoContact;
import com.yahoo.presto.data.PrestoConversation;
import com.yahoo.presto.data.PrestoMessage;
import com.yahoo.presto.db.DatabaseUtil;
import com.yahoo.presto.utils.AccountUtils;
import com.yahoo.presto.utils.SHA256IDGenerator;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest {

    /**
     * Requests recorded under this host are the ones the cookie-retry test counts.
     */
    private static final String APP_SERVER = "inferno.search.yahoo.com";

    private Application mApp;
    private StandInServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = StandInServer.start();
    }

    @Test
    public void aRefusedCookieIsRefreshedFromTheAccountAndTheCallRetried() throws Exception {
        String yid = TestHost.signIn("stale-cookie");
        // Puts cookies the server refuses into the store, so the first registration attempt is
        // turned away.
        AccountUtils.setCookies("Y=v=1&n=expired&l=stale-cookie; T=z=expired");
        // Clears what was recorded so far, so the count below covers only this registration.
        mServer.clear();
        String token = FirebaseInstanceId.getInstance().getToken();

        NetworkUtil.registerYidWithAppServer(mApp, yid, token, true);

        assertTrue(mServer.app.registrations(yid).contains(token));
        // Two requests: the refused first attempt and the retry after the cookie refresh; one
        // would mean no retry, more would mean repeated retries.
        assertEquals(2, mServer.received(APP_SERVER).size());
        // The store must now hold the cookies taken from the account, not the expired ones set
        // above.
        assertNotEquals("Y=v=1&n=expired&l=stale-cookie; T=z=expired", AccountUtils.getCookies());
    }

    @Test
    public void conversationsAreMadeAndTheirMembersChanged() throws Exception {
        final String yid = TestHost.signIn("group-owner");
        // Blocking on single() gives the id the server assigned, and at first the creator is the
        // only member.
        final String id = NetworkUtil.createConversation(bot("news", yid), mApp).toBlocking().single();
        assertEquals(Collections.singleton(yid), mServer.app.members(id));

        NetworkUtil.addUsersToConversation(Arrays.asList("bob", "carol"), id);
        // Membership changes land on the server later, so this polls until there are three members
        // (owner, bob and carol) before removing one.
        awaitMembers(id, 3);
        NetworkUtil.removeUserFromConversation(id, "bob");
        awaitMembers(id, 2);
        assertFalse(mServer.app.members(id).contains("bob"));

        try {
            NetworkUtil.createConversation(bot("no-such-bot", yid), mApp).toBlocking().single();
            fail("the server knows no such bot");
        } catch (RuntimeException expected) {
            // A blocking call may wrap the observable's error in a RuntimeException, so the
            // message is read from the cause when there is one, otherwise from the exception
            // itself.
            assertEquals("create not successful", expected.getCause() == null ? expected.getMessage() : expected.getCause().getMessage());
        }
    }

    @Test
    public void aChatMessageTakesTheServersIdsAndTheBotsAnswerArrives() throws Exception {
        String yid = TestHost.signIn("chatter");
        // Registers this device's FCM token first, so the server has somewhere to push the bot's
        // answer.
        NetworkUtil.registerYidWithAppServer(mApp, yid, FirebaseInstanceId.getInstance().getToken(), true);
        final String id = NetworkUtil.createConversation(bot("weather", yid), mApp).toBlocking().single();
        PrestoConversation stored = bot("weather", yid);
        stored.setConversationId(id);
        // The conversation and the message are stored locally before sending, because the check
        // below looks the message up in the database under the id it ends up with.
        DatabaseUtil.silentAddConversation(mApp, stored);
        final PrestoMessage message = new PrestoMessage(PrestoMessage.buildTextMessage("Rain tomorrow?", yid, "local-1").toString(),
                "1000", yid, null, id, null, "local-1", true);
        DatabaseUtil.insertMessageAsync(mApp, message, SHA256IDGenerator.getInstance()).toBlocking().first();

        NetworkUtil.sendConversationMessage(message, bot("weather", yid));
        TestHost.await("the server's message id", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Done once the message is no longer a draft and the database holds it under its
                // current id, the one taken from the server.
                return !message.isDraft && DatabaseUtil.messageIdExists(mApp, message.getMessageId());
            }
        });
        List<JSONObject> said = mServer.app.messages(id);
        // The server's first message carries the same id the client now holds.
        assertEquals(message.getMessageId(), said.get(0).getString("msg_id"));
        assertEquals("Rain tomorrow?", said.get(0).getString("text"));
        // The second message is the bot's answer quoting the text that was sent.
        assertEquals("Weather got \"Rain tomorrow?\".", said.get(1).getString("text"));
        // pushed to this device through FCM and stored
        final String answer = said.get(1).getString("msg_id");
        // The answer counts as arrived only once its id is in the local database.
        TestHost.await("the bot's answer on the device", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DatabaseUtil.messageIdExists(mApp, answer);
            }
        });
    }

    @Test
    public void newUserAndDeepLinkMessagesReachTheBot() throws Exception {
        String yid = TestHost.signIn("newcomer");
        final String id = NetworkUtil.createConversation(bot("news", yid), mApp).toBlocking().single();
        NetworkUtil.sendNewUserMsg(yid, "news", null, id, mApp);
        // Waits for the bot's greeting, the first message in the conversation.
        awaitMessages(id, 1);
        assertTrue(mServer.app.messages(id).get(0).getString("text").startsWith("Hi, I'm News."));

        PrestoMessage deepLink = new PrestoMessage("Tech", "1000", yid, null, id, null, null, false);
        // Names the bot the deep link is for; the message has no local id.
        deepLink.mBotOriginName = "news";
        NetworkUtil.sendConversationDeepLinkMessage(deepLink);
        // Waits for at least three messages, so index 1 is the deep-link text, after the greeting.
        awaitMessages(id, 3);
        assertEquals("Tech", mServer.app.messages(id).get(1).getString("text"));
    }

    @Test
    public void theDeepLinkStoredForTheAdvertisingIdIsFound() throws Exception {
        try {
            // Before anything is stored, the server answers with no content and single() throws.
            NetworkUtil.getStoredDeepLink(mApp).toBlocking().single();
            fail("nothing stored yet");
        } catch (RuntimeException expected) {
            // 204
        }
        // The deep link is stored under this device's advertising id, the key getStoredDeepLink
        // looks it up by.
        String adId = AdvertisingIdClient.getAdvertisingIdInfo(mApp).getId();
        mServer.app.storeDeepLink(adId, "presto://open?botId=news");
        assertEquals("presto://open?botId=news", NetworkUtil.getStoredDeepLink(mApp).toBlocking().single());
    }

    @Test
    public void botListsAndSingleBotsComeFromTheServer() throws Exception {
        // the lists go without a cookie, a single bot with one
        List<PrestoBotInfo> live = NetworkUtil.allBots(NetworkUtil.getLiveBotsURL(), "X-Appserver-platform", "native_android", true)
                .toBlocking().single();
        assertEquals(2, live.size());
        List<PrestoBotInfo> preview = NetworkUtil.allBots(NetworkUtil.getPreviewBotsURL(), "X-Appserver-platform", "native_android", false)
                .toBlocking().single();
        assertEquals("movies", preview.get(0).getBotId());
        assertFalse(preview.get(0).isLive());
        // The single-bot call sends a cookie, so a user is signed in before it; the list calls
        // above run without one.
        TestHost.signIn("bot-reader");
        assertEquals("News", NetworkUtil.fetchBotMetadata(NetworkUtil.getBotsInfoURL(), "news").toBlocking().single().get(0).getDisplayName());
    }

    @Test
    public void aVerifiedPhoneNumberIsFoundAmongTheContacts() throws Exception {
        String yid = TestHost.signIn("phone-owner");
        assertTrue(NetworkUtil.phoneNumRegistration(yid, "(415) 555-0100").toBlocking().single());
        // A wrong code yields false rather than an error.
        assertFalse(NetworkUtil.phoneNumValidationCode(yid, "(415) 555-0100", "000000").toBlocking().single());
        // The code is looked up under the digits alone, while the calls pass the formatted number.
        String code = mServer.app.verificationCode(yid, "4155550100");
        assertTrue(NetworkUtil.phoneNumValidationCode(yid, "(415) 555-0100", code).toBlocking().single());

        List<PrestoContact> found = NetworkUtil.onboardContacts(Arrays.asList("+14155550100", "+14155550199"))
                .toBlocking().single();
        // Of the two numbers only the verified one matches, and it maps back to the signed-in
        // user.
        assertEquals(1, found.size());
        assertEquals(yid, found.get(0).getUserId());
    }

    /**
     * The conversation id is the bot id until a test replaces it with the server's id, as the chat
     * test does before storing it.
     */
    private static PrestoConversation bot(String botId, String yid) {
        PrestoConversation conversation = new PrestoConversation();
        conversation.addBotParticipant(botId);
        conversation.setConversationId(botId);
        conversation.setUserId(yid);
        return conversation;
    }

    /**
     * Requires an exact count, so both adding members and removing one can be waited for.
     */
    private void awaitMembers(final String id, final int count) throws Exception {
        TestHost.await(count + " members", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mServer.app.members(id).size() == count;
            }
        });
    }

    /**
     * Requires at least count, since bot replies may add messages after the ones awaited.
     */
    private void awaitMessages(final String id, final int count) throws Exception {
        TestHost.await(count + " messages", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mServer.app.messages(id).size() >= count;
            }
        });
    }
}
