package com.yahoo.presto.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.yahoo.presto.R;

/**
 * Viewholder for an image or gif message; the title and subtitle exist in the titled layout only.
 */
public class ImageMessageViewHolder extends PrestoMessageViewHolder {

    public final ImageView imageView;
    public final TextView titleTextView;
    public final TextView subtitleTextView;

    public ImageMessageViewHolder(View itemView) {
        super(itemView);
        imageView = (ImageView) itemView.findViewById(R.id.image);
        // In the untitled layout findViewById finds no such ids, so both text views are null
        // there; check before use.
        titleTextView = (TextView) itemView.findViewById(R.id.titleTextView);
        subtitleTextView = (TextView) itemView.findViewById(R.id.subtitleTextView);
    }
}
