/*
 * Extends the base message holder with one final text view, found by id, for the body of an
 * unsupported message row.
 */
package com.yahoo.presto.viewholders;

import android.view.View;
import android.widget.TextView;

import com.yahoo.presto.R;

/**
 * ViewHolder for an unsupported message.
 */
public class UnsupportedMessageViewHolder extends PrestoMessageViewHolder {

    public final TextView messageView;

    public UnsupportedMessageViewHolder(View itemView) {
        super(itemView);
        messageView = (TextView)itemView.findViewById(R.id.message);
    }
}
