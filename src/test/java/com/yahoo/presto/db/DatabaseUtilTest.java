/*
 * Exercises DatabaseUtil against the app's database under Robolectric, with a server from
 * StandInServer answering network calls. The first test follows the user's own draft through
 * storage, sending and the rewrite of its id to the one the server assigned. It then checks that
 * an incoming message is stored but not sent back. The other tests store, look up and update bot
 * info, contacts with their avatar bitmap, and the last read message of a conversation.
 */
package com.yahoo.presto.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.yahoo.presto.TestHost;
import com.yahoo.presto.data.PrestoBotInfo;
import com.yahoo.presto.data.PrestoContact;
import com.yahoo.presto.data.PrestoConversation;
import com.yahoo.presto.data.PrestoMessage;
import com.yahoo.presto.networking.NetworkUtil;
import com.yahoo.presto.utils.SHA256IDGenerator;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUtilTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void theUsersMessageIsStoredThenSentAndAnIncomingOneOnlyStored() throws Exception {
        final StandInServer server = StandInServer.start();
        String yid = TestHost.signIn("db-sender");
        PrestoConversation conversation = new PrestoConversation();
        conversation.addBotParticipant("news");
        conversation.setUserId(yid);
        // createConversation returns an observable, and toBlocking().single() waits for the one id
        // the server gives. The conversation carries that id before it is stored, so the messages
        // below can refer to it.
        final String id = NetworkUtil.createConversation(conversation, mApp).toBlocking().single();
        conversation.setConversationId(id);
        DatabaseUtil.silentAddConversation(mApp, conversation);

        // The same draft id goes into buildTextMessage and into the constructor. The final true
        // sets this message apart from the incoming one below, which passes false.
        PrestoMessage mine = new PrestoMessage(PrestoMessage.buildTextMessage("Tech news", yid, "draft-1").toString(),
                "1000", yid, null, id, null, "draft-1", true);
        DatabaseUtil.addConversationMessages(mApp, mine, SHA256IDGenerator.getInstance());
        // The server holds two messages for the conversation once both the user's text and the
        // bot's answer are in, so reaching size 2 shows the send happened.
        TestHost.await("the bot's answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.app.messages(id).size() == 2;
            }
        });
        // Element 0 is taken as the user's message. Once its server id exists locally and the
        // draft id does not, the stored row has been given the server's id.
        final String serverId = server.app.messages(id).get(0).getString("msg_id");
        TestHost.await("the server's id in the database", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DatabaseUtil.messageIdExists(mApp, serverId);
            }
        });
        assertFalse(DatabaseUtil.messageIdExists(mApp, "draft-1"));

        // An incoming text message with its own msg_id inside presto_data, a batch id, and the
        // flag set to false.
        PrestoMessage theirs = new PrestoMessage("{\"type\":\"text\",\"presto_data\":{\"text\":\"Hi\",\"msg_id\":\"in-1\"}}",
                "2000", "news", null, id, "b1", "in-1", false);
        DatabaseUtil.addConversationMessages(mApp, theirs, SHA256IDGenerator.getInstance());
        TestHost.await("the incoming message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DatabaseUtil.messageIdExists(mApp, "in-1");
            }
        });
        // There are still two messages on the server, so storing a message with the flag false did
        // not post it.
        assertEquals(2, server.app.messages(id).size());
    }

    @Test
    public void botsAreStoredFoundAndUpdated() {
        PrestoBotInfo chess = bot("chess", "Chess");
        // addBotInfoBulk returns the number of rows written: 2 for the two bots.
        assertEquals(2, DatabaseUtil.addBotInfoBulk(mApp, new PrestoBotInfo[]{chess, bot("go", "Go")}));
        DatabaseUtil.addBotInfo(mApp, bot("poker", "Poker"));
        assertTrue(DatabaseUtil.hasBotInfo(mApp, "poker"));
        assertFalse(DatabaseUtil.hasBotInfo(mApp, "bridge"));

        chess.setDisplayName("Chess 2");
        chess.homeMenu = Arrays.asList("Play", "Learn");
        // One row is changed. The home menu list must come back from storage with the same entries
        // in the same order.
        assertEquals(1, DatabaseUtil.updateBotInfo(mApp, chess));
        PrestoBotInfo stored = DatabaseUtil.getBotInfo(mApp, "chess");
        assertEquals("Chess 2", stored.getDisplayName());
        assertEquals(Arrays.asList("Play", "Learn"), stored.homeMenu);
        assertNull(DatabaseUtil.getBotInfo(mApp, "bridge"));
        int stored3 = 0;
        // Only the three ids written here are counted, so other rows in the bots table do not
        // change the result.
        for (PrestoBotInfo bot : DatabaseUtil.getAllBots(mApp)) {
            stored3 += Arrays.asList("chess", "go", "poker").contains(bot.getBotId()) ? 1 : 0;
        }
        assertEquals(3, stored3);
    }

    @Test
    public void contactsAndTheLastReadMessageAreKept() {
        // A 4x4 bitmap gives a width that can be checked after the avatar is stored and read back.
        Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        DatabaseUtil.addContactToDatabase(mApp, new PrestoContact("Dan", "+14155550111", photo, 3, "Roe", "dan"));
        assertTrue(DatabaseUtil.hasConversationContact(mApp, "dan"));
        PrestoContact dan = DatabaseUtil.getConversationContact(mApp, "dan");
        assertEquals("Dan", dan.getFirstName());
        assertEquals(4, dan.getAvatarBitmap().getWidth());
        assertNull(DatabaseUtil.getConversationContact(mApp, "eve"));

        PrestoConversation conversation = new PrestoConversation();
        conversation.setConversationId("c-read");
        conversation.setUserId("dan");
        DatabaseUtil.silentAddConversation(mApp, conversation);
        // Updating a stored conversation reports 1 changed row. The value is then read back by
        // user id and conversation id.
        assertEquals(1, DatabaseUtil.updateLastReadMsgId(mApp, "c-read", "m5"));
        assertEquals("m5", DatabaseUtil.getLastReadMsgId(mApp, "dan", "c-read"));
        // A null message id returns -1 instead of a row count.
        assertEquals(-1, DatabaseUtil.updateLastReadMsgId(mApp, "c-read", null));
    }

    /**
     * Builds a bot with only its id and display name set, leaving every other field at the
     * PrestoBotInfo defaults.
     */
    private static PrestoBotInfo bot(String id, String name) {
        PrestoBotInfo bot = new PrestoBotInfo();
        bot.setBotId(id);
        bot.setDisplayName(name);
        return bot;
    }
}
