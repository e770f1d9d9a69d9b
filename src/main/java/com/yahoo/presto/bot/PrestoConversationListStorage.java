/*
 * Keeps conversations per user in a process-wide LRU cache and looks one up by trying memory
 * first, then the content provider. Entries are keyed by the user id and the conversation id
 * joined by a colon. A row found on disk is put into the cache under that key, so the next memory
 * lookup finds it. The memory and disk sources each emit exactly one value and then complete. On a
 * miss that value is null, which the filter in getConversation rejects so that the next source is
 * tried.
 */
package com.yahoo.presto.bot;

import android.content.Context;
import android.database.Cursor;
import android.util.LruCache;

import com.yahoo.presto.data.PrestoConversation;
import com.yahoo.presto.db.PrestoContentProvider;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

/**
 * This class manages the conversations loaded from memory or the database
 * It holds an LRU cache of 20 conversations
 */
public class PrestoConversationListStorage {
    // member variables
    public static ConversationCache conversationCache = new ConversationCache(20);

    /**
     * LRU cache class that we use to store the most recent chats
     */
    public static class ConversationCache extends LruCache<Object, PrestoConversation> {

        /**
         * LruCache's default sizeOf counts every entry as 1, so maxSize is a number of
         * conversations; the shared instance holds 20.
         */
        public ConversationCache(int maxSize) { super(maxSize); }

        // emits the first non-null conversation from memory, disk or network
        public Observable<PrestoConversation> getConversation(String yid, String conversationId, Context context) {
            // concat subscribes to each source only after the previous one completes, and first
            // stops at the first accepted value, so a memory hit never queries the database.
            return Observable.concat(
                                getConversationFromMemory(yid, conversationId),
                                getConversationFromDisk(yid, conversationId, context),
                                getConversationFromNetwork(yid, conversationId, context)
                            ).first(new Func1<PrestoConversation, Boolean>() {
                                        @Override
                                        public Boolean call(PrestoConversation prestoConversation) {
                                            // Sources report a miss as null; rejecting it here
                                            // makes concat move on to the next source.
                                            return prestoConversation != null;
                                        }
                                    });
        }

        public Observable<PrestoConversation> getConversationFromMemory(final String yid, final String conversationId) {

            return Observable.create(new Observable.OnSubscribe<PrestoConversation>() {
                @Override
                public void call(Subscriber<? super PrestoConversation> subscriber) {
                    // For example, yid "u1" and conversation "c9" give the key "u1:c9", the same
                    // key the disk lookup writes.
                    String key = yid + ":" + conversationId;
                    // LruCache.get returns null for a missing key and marks a found entry as most
                    // recently used.
                    subscriber.onNext(get(key));
                    subscriber.onCompleted();
                }
            });
        }

        public Observable<PrestoConversation> getConversationFromDisk(final String yid, final String conversationId, final Context context){
            return Observable.create(new Observable.OnSubscribe<PrestoConversation>() {
                @Override
                public void call(Subscriber<? super PrestoConversation> subscriber) {
                    // The query runs on the subscribing thread, and the selection arguments follow
                    // the placeholder order: conversationId first, then userId.
                    Cursor c = context.getApplicationContext().getContentResolver().query(PrestoContentProvider.CONTENT_CONVERSATIONS_LIST_URI,
                            null, "conversationId=? AND userId=?", new String[]{conversationId, yid}, null);

                    // Only the first matching row is read; an empty or null cursor is reported as
                    // a null conversation.
                    if(c != null && c.moveToFirst()){
                        PrestoConversation conversation = PrestoConversation.fromCursor(c);
                        // The loaded row is cached under the key the memory lookup reads.
                        put(yid + ":" + conversationId, conversation);
                        subscriber.onNext(conversation);
                    }else{
                        subscriber.onNext(null);
                    }
                    subscriber.onCompleted();
                    if(c != null)c.close();
                }
            });
        }

        public Observable<PrestoConversation> getConversationFromNetwork(final String yid, final String conversationId, final Context context){
            return null;
        }
    }
}
