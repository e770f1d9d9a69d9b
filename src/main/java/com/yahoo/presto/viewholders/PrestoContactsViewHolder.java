/*
 * Caches the views of one contact row: name, user id text, avatar, an added-state image, a dotted
 * line image and an initials avatar layout with its text. The constructor resolves each view by id
 * once, so binding a recycled row only sets content and visibility.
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
public class PrestoContactsViewHolder extends RecyclerView.ViewHolder {
    public TextView nameTextView;
    public TextView userIdTextView;
    public ImageView avatarImageView;
    public ImageView addedImageView;
    public ImageView dottedLineImageView;
    /**
     * Alternative to the avatar image view; a binder shows one or the other.
     */
    public RelativeLayout prestoInitialsAvatarLayout;
    public TextView initialsTextView;

    public PrestoContactsViewHolder(View itemView) {
        super(itemView);
        avatarImageView = (ImageView) itemView.findViewById(R.id.avatarImageView);
        nameTextView = (TextView) itemView.findViewById(R.id.nameTextView);
        userIdTextView = (TextView) itemView.findViewById(R.id.userIdTextView);
        addedImageView = (ImageView) itemView.findViewById(R.id.addedImageView);
        dottedLineImageView = (ImageView)itemView.findViewById(R.id.dottedLine);
        prestoInitialsAvatarLayout = (RelativeLayout)itemView.findViewById(R.id.prestoInitialsAvatarLayout);
        initialsTextView = (TextView)itemView.findViewById(R.id.initialsTextView);
    }
}
