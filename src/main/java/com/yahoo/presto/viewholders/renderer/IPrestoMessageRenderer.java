/*
 * Declares the single render step that fills a message holder's views from a message and its
 * conversation.
 */
package com.yahoo.presto.viewholders.renderer;

import android.content.Context;

import com.yahoo.presto.data.PrestoConversation;
import com.yahoo.presto.data.PrestoMessage;
import com.yahoo.presto.viewholders.PrestoMessageViewHolder;

/**
 * An interface for Presto message renderers
 */
public interface IPrestoMessageRenderer {
    public void render(Context context, PrestoMessage message, PrestoConversation prestoConversation, PrestoMessageViewHolder viewHolder);
}
