/*
 * Caches the views of one conversation choice row: icon, name, description, last message time,
 * arrow, an unread indicator and the container that frames the row. The lookups happen once in the
 * constructor, so an adapter that rebinds recycled rows only updates content and visibility.
 */
package com.yahoo.presto.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.yahoo.presto.R;

/**
 * A viewholder for a conversation choice
 */
public class PrestoConversationChooserViewHolder extends RecyclerView.ViewHolder {
    public ImageView botIcon;
    public TextView botName;
    public TextView botDescription;
    public TextView botLastMessageTimestamp;
    public ViewGroup botOverAllContainer;

    /**
     * Found once here, so whatever binds the row must set its visibility every time, because a
     * recycled row keeps its last state.
     */
    public ImageView unreadMsgIndicator;

    public ImageView botArrow;

    public PrestoConversationChooserViewHolder(View itemView) {
        super(itemView);
        botIcon = (ImageView) itemView.findViewById(R.id.botChoiceOrb);
        botName = (TextView) itemView.findViewById(R.id.botChoiceBotName);
        botDescription = (TextView) itemView.findViewById(R.id.botChoiceBotDescription);
        botLastMessageTimestamp = (TextView) itemView.findViewById(R.id.botChoiceBotMessageTime);
        botOverAllContainer = (ViewGroup) itemView.findViewById(R.id.botChoiceItemViewGroup);
        botArrow = (ImageView) itemView.findViewById(R.id.bot_arrow);

        unreadMsgIndicator = (ImageView) itemView.findViewById(R.id.unreadMsgIndicator);
    }
}
