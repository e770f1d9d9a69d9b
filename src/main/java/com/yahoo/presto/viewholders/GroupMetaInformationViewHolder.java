/*
 * Extends the base message holder with the one text view that shows a group event line, which the
 * group meta renderer fills.
 */
package com.yahoo.presto.viewholders;

import android.view.View;
import android.widget.TextView;

import com.yahoo.presto.R;

/**
 * ViewHolder for a group meta information message.
 */
public class GroupMetaInformationViewHolder extends PrestoMessageViewHolder {
    public TextView metaMessageTextView;
    public GroupMetaInformationViewHolder(View itemView) {
        super(itemView);
        metaMessageTextView = (TextView)itemView.findViewById(R.id.message);
    }
}
