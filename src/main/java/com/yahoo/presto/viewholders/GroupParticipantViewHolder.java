/*
 * Caches the views of one participant row: the name, an avatar image, and an initials layout with
 * its text. Both avatar forms are kept so a binder can show a photo or fall back to initials by
 * toggling which one is visible.
 */
package com.yahoo.presto.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.yahoo.presto.R;

/**
 * An viewholder for a contact
 */
public class GroupParticipantViewHolder extends RecyclerView.ViewHolder {
    public TextView contactNameTextView;
    public ImageView avatarImageView;
    public RelativeLayout prestoInitialsAvatarLayout;
    public TextView initialsTextView;

    public GroupParticipantViewHolder(View itemView) {
        super(itemView);
        avatarImageView = (ImageView) itemView.findViewById(R.id.avatarImageView);
        contactNameTextView = (TextView) itemView.findViewById(R.id.contactNameTextView);
        prestoInitialsAvatarLayout = (RelativeLayout)itemView.findViewById(R.id.prestoInitialsAvatarLayout);
        initialsTextView = (TextView)itemView.findViewById(R.id.initialsTextView);
    }
}
