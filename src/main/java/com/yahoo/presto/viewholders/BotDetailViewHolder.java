/*
 * Caches the single screenshot image view of a detail row so an adapter can set its image each
 * time it binds a recycled row.
 */
package com.yahoo.presto.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.yahoo.presto.R;

public class BotDetailViewHolder extends RecyclerView.ViewHolder {

    public ImageView screenshotImageView;

    public BotDetailViewHolder(View itemView) {
        super(itemView);
        screenshotImageView = (ImageView) itemView.findViewById(R.id.detailedScreenshotHolder);
    }
}
