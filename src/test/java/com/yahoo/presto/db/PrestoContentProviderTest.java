/*
 * Drives PrestoContentProvider through the application's ContentResolver. Inserts return row URIs;
 * queries resolve list, row and last-message URIs; updates and deletes report the number of
 * changed rows; unknown or unsupported URIs throw IllegalArgumentException. The last test builds
 * an in-memory database in the version 8 layout and calls PrestoDatabaseHelper.onUpgrade from 8 to
 * 9 directly, then reads the _v9 tables it leaves.
 */
package com.yahoo.presto.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.yahoo.presto.data.PrestoBotInfo;
import com.yahoo.presto.data.PrestoContact;
import com.yahoo.presto.data.PrestoConversation;
import com.yahoo.presto.data.PrestoMessage;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrestoContentProviderTest {

    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void conversationsAndMessagesAreStoredReadChangedAndDeleted() {
        PrestoConversation conversation = new PrestoConversation();
        conversation.setConversationId("c1");
        conversation.setUserId("ann");
        conversation.setTitle("Weather");
        Uri conversationUri = mResolver.insert(IPrestoContentProvider.CONTENT_CONVERSATIONS_LIST_URI,
                PrestoConversation.getContentValues(conversation));
        // parseId reads the trailing row id, which is positive for a row that was actually
        // inserted.
        assertTrue(ContentUris.parseId(conversationUri) > 0);
        // Both messages go to conversation c1 with increasing creationDate, so m2, at 2000, is the
        // newer one.
        Uri first = mResolver.insert(IPrestoContentProvider.CONTENT_MESSAGES_URI, message("m1", 1000));
        mResolver.insert(IPrestoContentProvider.CONTENT_MESSAGES_URI, message("m2", 2000));
        // The returned URI is the messages path plus the new row id, the same form that getType
        // maps to the single-message type.
        assertEquals("content://com.yahoo.presto/messages/" + ContentUris.parseId(first), first.toString());

        // the newest message of the user's conversation, in the provider's fixed columns
        Cursor last = mResolver.query(PrestoContentProvider.buildLastMessageUri("ann", "c1"), null, null, null, null);
        assertTrue(last.moveToFirst());
        assertEquals(1, last.getCount());
        // fromProjectionCursor reads the provider's fixed last-message columns, not a full message
        // row.
        assertEquals("m2", PrestoMessage.fromProjectionCursor(last).getMessageId());
        last.close();
        // The same conversation id under another user id gives an empty cursor rather than an
        // error, so the user id is part of the match.
        Cursor none = mResolver.query(PrestoContentProvider.buildLastMessageUri("bob", "c1"), null, null, null, null);
        assertEquals(0, none.getCount());
        none.close();

        ContentValues title = new ContentValues();
        title.put("title", "Weather group");
        // Update returns the number of matched rows: 1 for c1, and 0 for an id that was never
        // stored.
        assertEquals(1, mResolver.update(IPrestoContentProvider.CONTENT_CONVERSATIONS_LIST_URI, title, "conversationId=?", new String[]{"c1"}));
        assertEquals(0, mResolver.update(IPrestoContentProvider.CONTENT_CONVERSATIONS_LIST_URI, title, "conversationId=?", new String[]{"c9"}));
        ContentValues draft = new ContentValues();
        draft.put("isDraft", 0);
        // Both message rows, inserted with isDraft 1, are changed.
        assertEquals(2, mResolver.update(IPrestoContentProvider.CONTENT_MESSAGES_URI, draft, "conversationId=?", new String[]{"c1"}));

        // Deletes also return counts: two messages, then one conversation, which leaves the
        // conversation list empty.
        assertEquals(2, mResolver.delete(IPrestoContentProvider.CONTENT_MESSAGES_URI, "conversationId=?", new String[]{"c1"}));
        assertEquals(1, mResolver.delete(IPrestoContentProvider.CONTENT_CONVERSATIONS_LIST_URI, "conversationId=?", new String[]{"c1"}));
        Cursor gone = mResolver.query(IPrestoContentProvider.CONTENT_CONVERSATIONS_LIST_URI, null, null, null, null);
        assertEquals(0, gone.getCount());
        gone.close();
    }

    @Test
    public void botsAndContactsAreStoredAndReadBackByTheUriInsertGave() {
        PrestoBotInfo bot = new PrestoBotInfo();
        bot.setBotId("news");
        bot.setDisplayName("News");
        bot.setGalleryScreens(Arrays.asList("https://a.example/1.png", "https://a.example/2.png"));
        Uri botUri = mResolver.insert(IPrestoContentProvider.CONTENT_BOTLIST_URI, PrestoBotInfo.getContentValues(bot));
        // The URI returned by insert names a single row, and querying it returns just that bot.
        Cursor byRow = mResolver.query(botUri, null, null, null, null);
        assertTrue(byRow.moveToFirst());
        PrestoBotInfo stored = PrestoBotInfo.fromCursor(byRow);
        assertEquals("News", stored.getDisplayName());
        // The gallery list must come back equal after being written as content values and read
        // from the cursor.
        assertEquals(bot.getGalleryScreens(), stored.getGalleryScreens());
        byRow.close();
        // A row id that has no row gives an empty cursor, not an exception.
        Cursor other = mResolver.query(ContentUris.withAppendedId(IPrestoContentProvider.CONTENT_BOTLIST_URI, 999), null, null, null, null);
        assertEquals(0, other.getCount());
        other.close();

        PrestoContact contact = new PrestoContact("Bob", "+14155550100", null, 7, "Lee", "bob");
        mResolver.insert(IPrestoContentProvider.CONTENT_CONVERSATIONCONTACTS_URI, PrestoContact.getContentValues(contact));
        // Contacts are queried with an explicit projection and a userId selection.
        Cursor contacts = mResolver.query(IPrestoContentProvider.CONTENT_CONVERSATIONCONTACTS_URI,
                PrestoContact.CONVERSATION_CONTACT_COLUMNS, "userId=?", new String[]{"bob"}, null);
        assertTrue(contacts.moveToFirst());
        assertEquals("Lee", PrestoContact.fromCursor(contacts).getLastName());
        contacts.close();
        try {
            // Update on the contacts URI must throw IllegalArgumentException. Reaching fail means
            // the provider accepted the update.
            mResolver.update(IPrestoContentProvider.CONTENT_CONVERSATIONCONTACTS_URI, new ContentValues(), null, null);
            fail("contacts are not updated");
        } catch (IllegalArgumentException expected) {
            // only insert and query
        }
    }

    @Test
    public void typesAreNamedForTheKnownUrisOnly() {
        assertEquals("com.yahoo.presto.messages", mResolver.getType(IPrestoContentProvider.CONTENT_MESSAGES_URI));
        // getType tells the list URI apart from a URI ending in a row id, here 3, which gets the
        // .id suffix.
        assertEquals("com.yahoo.presto.messages.id", mResolver.getType(Uri.parse("content://com.yahoo.presto/messages/3")));
        assertEquals("com.yahoo.presto.bots", mResolver.getType(IPrestoContentProvider.CONTENT_BOTLIST_URI));
        try {
            // CONTENT_THEME_URI is declared on IPrestoContentProvider, yet querying it must throw
            // IllegalArgumentException.
            mResolver.query(IPrestoContentProvider.CONTENT_THEME_URI, null, null, null, null);
            fail("no themes uri");
        } catch (IllegalArgumentException expected) {
            // the themes table has no uri
        }
    }

    @Test
    public void upgradeMovesTheOldConversationsAndMessagesIntoTheNewTables() {
        // SQLiteDatabase.create(null) opens an in-memory database, so the old layout is written by
        // hand without touching the app's database file.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE conversationList (conversationId TEXT, userId TEXT, title TEXT, iconUrl TEXT,"
                + " botParticipants TEXT, participants TEXT, type INTEGER, header_image_url TEXT)");
        db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, messageId TEXT, userId TEXT,"
                + " conversationId TEXT, creationDate INTEGER, message TEXT, batchId TEXT, isDraft INTEGER,"
                + " isOwner TEXT, botParticipants TEXT)");
        // One conversation whose botParticipants column holds the bot id and whose participants
        // column is empty.
        db.execSQL("INSERT INTO conversationList VALUES ('c1', 'ann', 'Weather', '', 'weather', '', 1, NULL)");
        // The user's message has a plain-text body and owner flag '1'. The second has a JSON body,
        // a different sender id and owner flag '0'.
        db.execSQL("INSERT INTO messages (messageId, userId, conversationId, creationDate, message, batchId, isDraft,"
                + " isOwner, botParticipants) VALUES ('m1', 'ann', 'c1', 1000, 'hello', 'b1', 0, '1', 'weather')");
        db.execSQL("INSERT INTO messages (messageId, userId, conversationId, creationDate, message, batchId, isDraft,"
                + " isOwner, botParticipants) VALUES ('m2', 'x', 'c1', 2000, '{\"type\":\"text\"}', 'b2', 0, '0', 'weather')");

        // onUpgrade is called directly with versions 8 and 9, so only the migration runs on this
        // database.
        new PrestoDatabaseHelper(RuntimeEnvironment.getApplication()).onUpgrade(db, 8, 9);

        Cursor conversations = db.query("conversationList_v9", null, null, null, null, null, null);
        assertTrue(conversations.moveToFirst());
        PrestoConversation conversation = PrestoConversation.fromCursor(conversations);
        // After migration the conversation keeps its bot and gains its owner as a participant,
        // although the old participants column was empty.
        assertEquals("weather", conversation.getBotParticipant());
        assertTrue(conversation.containsParticipant("ann"));
        conversations.close();
        // Ordering by creationDate puts the user's message (1000) before the other one (2000).
        Cursor messages = db.query("messages_v9", null, null, null, null, null, "creationDate");
        assertTrue(messages.moveToFirst());
        // the user's own text is wrapped as the app stores texts now; the bot's keeps its sender
        assertEquals("hello", new PrestoMessage(messages.getString(messages.getColumnIndex("message")), "0", "ann",
                null, "c1", null, null, false).getParsedMessage().optJSONObject("presto_data").optString("text"));
        assertTrue(messages.moveToNext());
        // This row's userId was 'x' before the upgrade and is now the bot id from its
        // botParticipants column.
        assertEquals("weather", messages.getString(messages.getColumnIndex("userId")));
        messages.close();
        // The query would throw if the bots table did not exist, so the upgrade leaves the table
        // in place with no rows.
        assertFalse(db.query("bots", null, null, null, null, null, null).moveToFirst());
    }

    /**
     * Builds a message row for c1 with a JSON text body and isDraft 1; only the id and the date
     * vary, so the isDraft update in the first test changes both rows.
     */
    private static ContentValues message(String id, long creationDate) {
        ContentValues values = new ContentValues();
        values.put("messageId", id);
        values.put("userId", "ann");
        values.put("conversationId", "c1");
        values.put("creationDate", creationDate);
        values.put("message", "{\"type\":\"text\",\"presto_data\":{\"text\":\"hi\"}}");
        values.put("isDraft", 1);
        return values;
    }
}
