/*
 * Base holder for every message row, resolving the timestamp, sender icon, sender name and
 * initials avatar views that PrestoMessageRendererBase fills in. Subclasses call this constructor
 * and add views of their own. Views a layout lacks stay null, and the base renderer checks the
 * timestamp and icon fields for null before using them.
 */
package com.yahoo.presto.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.yahoo.presto.R;

/**
 * Base view holder for a message.
 */
public class PrestoMessageViewHolder extends RecyclerView.ViewHolder {
    public final ImageView userIconView;

    public final TextView senderNameView;

    public final TextView timestampView;

    public final TextView initialsTextView;

    public final RelativeLayout prestoInitialsAvatarLayout;

    public PrestoMessageViewHolder (View itemView) {
        super(itemView);
        timestampView = (TextView)itemView.findViewById(R.id.timestamp);
        userIconView = (ImageView) itemView.findViewById(R.id.user_icon);
        senderNameView = (TextView)itemView.findViewById(R.id.sender_name);
        initialsTextView = (TextView)itemView.findViewById(R.id.initialsTextView);
        prestoInitialsAvatarLayout = (RelativeLayout)itemView.findViewById(R.id.prestoInitialsAvatarLayout);
    }
}
