package com.yahoo.presto.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.yahoo.presto.R;

/**
 * ViewHolder for a message, which displays a carousel of items.
 */
public class CarouselMessageViewHolder extends PrestoMessageViewHolder {

    /**
     * Carousel view.
     */
    public final RecyclerView carouselView;
    /**
     * Not final and not set here, so whoever binds the carousel decides which decoration goes on
     * and when.
     */
    public RecyclerView.ItemDecoration itemDecoration;

    /**
     * Constructor.
     *
     * @param itemView The view.
     */
    public CarouselMessageViewHolder(View itemView) {
        // The base constructor first looks up the shared sender, timestamp and avatar views.
        super(itemView);
        carouselView = (RecyclerView) itemView.findViewById(R.id.carousel);
    }
}
