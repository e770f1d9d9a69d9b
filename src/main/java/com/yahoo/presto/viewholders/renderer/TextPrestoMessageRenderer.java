/*
 * Fills a message view holder with the message's extracted text and makes links in it clickable.
 * It runs the base renderer first, then branches on the holder's concrete type. An
 * unsupported-message holder gets every link kind, while a text-message holder gets only web URLs.
 * A holder of any other type gets only the base rendering.
 */
package com.yahoo.presto.viewholders.renderer;

import android.content.Context;
import android.text.util.Linkify;

import com.yahoo.presto.bot.MessageFilter;
import com.yahoo.presto.data.PrestoConversation;
import com.yahoo.presto.data.PrestoMessage;
import com.yahoo.presto.viewholders.PrestoMessageViewHolder;
import com.yahoo.presto.viewholders.PrestoTextMessageViewHolder;
import com.yahoo.presto.viewholders.UnsupportedMessageViewHolder;

public class TextPrestoMessageRenderer extends PrestoMessageRendererBase {

    public TextPrestoMessageRenderer() {

    }

    @Override
    public void render(Context context, PrestoMessage message, PrestoConversation prestoConversation, PrestoMessageViewHolder viewHolder) {
        super.render(context, message, prestoConversation, viewHolder);

        if (viewHolder instanceof UnsupportedMessageViewHolder) {
            UnsupportedMessageViewHolder textViewHolder = (UnsupportedMessageViewHolder) viewHolder;
            String textMsg = MessageFilter.extractPrestoTextData(message);
            textViewHolder.messageView.setText(textMsg);
            // Linkify.ALL covers web URLs, email addresses, phone numbers and map addresses.
            // addLinks comes after setText because it scans the text the view already holds.
            Linkify.addLinks(textViewHolder.messageView, Linkify.ALL);
        } else if (viewHolder instanceof PrestoTextMessageViewHolder) {
            PrestoTextMessageViewHolder textMessageViewHolder = (PrestoTextMessageViewHolder) viewHolder;
            String textMsg = MessageFilter.extractPrestoTextData(message);
            textMessageViewHolder.messageTextView.setText(textMsg);
            Linkify.addLinks(textMessageViewHolder.messageTextView, Linkify.WEB_URLS);
        }
    }
}
