/*
 * Holds references to the icon, name, description and container views of one list row. They are
 * looked up once when the row is created, so a RecyclerView adapter can rebind them without
 * searching again.
 */
package com.yahoo.presto.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.yahoo.presto.R;

public class BotComingSoonViewHolder extends RecyclerView.ViewHolder {

    public ImageView botIcon;
    public TextView botName;
    public TextView botDescription;
    public ViewGroup botOverAllContainer;

    public BotComingSoonViewHolder(View itemView) {
        super(itemView);
        botIcon = (ImageView) itemView.findViewById(R.id.botImageView);
        botName = (TextView) itemView.findViewById(R.id.botNameTextView);
        botDescription = (TextView) itemView.findViewById(R.id.botDescriptionTextView);
        botOverAllContainer = (ViewGroup) itemView.findViewById(R.id.botComingSoonContainer);
    }
}
