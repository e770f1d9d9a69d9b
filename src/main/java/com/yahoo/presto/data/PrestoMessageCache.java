/*
 * Keeps up to 1000 messages in an LRU map keyed by message id, so fromCursor can reuse parsed
 * messages instead of rebuilding them from rows.
 */
package com.yahoo.presto.data;

import android.util.LruCache;

import com.yahoo.presto.utils.Log;

import javax.inject.Singleton;

/**
 * A simple static message cache
 */
@Singleton
public class PrestoMessageCache {
    private static final String TAG = PrestoMessageCache.class.getSimpleName();

    private static final PrestoMessageCache INSTANCE = new PrestoMessageCache();

    public static PrestoMessageCache getInstance() { return INSTANCE; }

    private final LruCache<String, PrestoMessage> cache = new LruCache<>(1000);

    /**
     * Null or empty ids return null without a lookup; each lookup logs a hit or miss.
     */
    public PrestoMessage getMessageById(String messageId) {
        PrestoMessage msg = null;
        if (messageId != null && messageId.length() != 0) {
            msg = cache.get(messageId);
            Log.w("PrestoMC", msg == null? "MISS":"HIT");
        }
        return msg;
    }

    public void putMessage(PrestoMessage msg) {
        String id = msg.getMessageId();
        // Messages without an id are not cached; a later message with the same id replaces the
        // earlier one.
        if (id != null && id.length() > 0) {
            cache.put(id, msg);
        }
    }
}
