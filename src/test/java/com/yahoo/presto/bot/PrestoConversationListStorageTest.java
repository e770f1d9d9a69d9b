/*
 * Checks that the shared conversation cache falls back to the database and then keeps what it
 * read. After the stored conversation is deleted, the cache still answers from memory, while a
 * lookup under another user with the same conversation id fails.
 */
package com.yahoo.presto.bot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.yahoo.presto.data.PrestoConversation;
import com.yahoo.presto.db.DatabaseUtil;
import com.yahoo.presto.utils.ConversationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrestoConversationListStorageTest {

    @Test
    public void aConversationReadFromTheDatabaseIsThenServedFromMemory() {
        Application app = RuntimeEnvironment.getApplication();
        PrestoConversation conversation = new PrestoConversation();
        conversation.setConversationId("c-cache");
        conversation.setUserId("ann");
        conversation.setTitle("Cached");
        // Stored directly, so the first lookup must read the database; the test application evicts
        // the cache at start-up.
        DatabaseUtil.silentAddConversation(app, conversation);
        PrestoConversationListStorage.ConversationCache cache = PrestoConversationListStorage.conversationCache;

        assertEquals("Cached", cache.getConversation("ann", "c-cache", app).toBlocking().first().getTitle());
        ConversationHelper.deleteConversationFromUser(app, "ann", "c-cache");
        // Answered from memory, since the database row has been deleted.
        assertEquals("Cached", cache.getConversation("ann", "c-cache", app).toBlocking().first().getTitle());
        try {
            // Lookups are keyed by user as well, so bob misses the cache, and the failure surfaces
            // as a RuntimeException from the blocking call.
            cache.getConversation("bob", "c-cache", app).toBlocking().first();
            fail("bob has no such conversation");
        } catch (RuntimeException expected) {
            // neither in memory nor stored, and the network has none
        }
    }
}
