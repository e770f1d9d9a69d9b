/*
 * Caches the views of one marketplace card: a background image, a colored linear layout, icon,
 * name, description, a details button and the outer container. The constructor finds each child
 * once by id, and an adapter then fills and wires them each time a row is bound or recycled.
 */
package com.yahoo.presto.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yahoo.presto.R;

public class BotMarketplaceViewHolder extends RecyclerView.ViewHolder {

    public ImageView botCardBackgroundImageView;
    public LinearLayout botLinearColorLayout;
    public ImageView botIcon;
    public TextView botName;
    public TextView botDescription;
    public Button botViewDetailsButton;
    public ViewGroup botOverAllContainer;

    public BotMarketplaceViewHolder(View itemView) {
        super(itemView);
        // Each lookup returns null if the inflated layout lacks that id, and casting null
        // succeeds, so a missing view only fails later when it is used.
        botCardBackgroundImageView = (ImageView) itemView.findViewById(R.id.cardBackgroundImageView);
        botLinearColorLayout = (LinearLayout) itemView.findViewById(R.id.linearColorLayout);
        botIcon = (ImageView) itemView.findViewById(R.id.botImage);
        botName = (TextView) itemView.findViewById(R.id.botMarketplaceBotName);
        botDescription = (TextView) itemView.findViewById(R.id.botDescriptionTextView);
        botViewDetailsButton = (Button) itemView.findViewById(R.id.botViewDetailsButton);
        botOverAllContainer = (ViewGroup) itemView.findViewById(R.id.botMarketplaceOverallContainer);
    }
}
