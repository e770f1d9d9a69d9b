/*
 * Extends the base message holder with the text bubble view, and can tint that bubble from a
 * theme.
 */
package com.yahoo.presto.viewholders;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import com.yahoo.presto.R;
import com.yahoo.presto.theme.Theme;
import com.yahoo.presto.theme.ThemeManager;
import com.yahoo.squidi.DependencyInjectionService;

/**
 * Viewholder for a text message
 */
public class PrestoTextMessageViewHolder extends PrestoMessageViewHolder {
    public TextView messageTextView;

    public PrestoTextMessageViewHolder(View itemView) {
        super(itemView);
        messageTextView = (TextView) itemView.findViewById(R.id.textMessage);
    }

    /**
     * Looks up the theme by id through the injected ThemeManager; an unknown id, or a theme
     * without a bot background color, leaves the layout's own bubble color.
     */
    public PrestoTextMessageViewHolder (View itemView, String themeId) {
        super(itemView);
        messageTextView = (TextView) itemView.findViewById(R.id.textMessage);
        ThemeManager mgr = DependencyInjectionService.getInstance(ThemeManager.class);
        Theme theme = mgr.get(themeId);
        if (theme != null) {
            Integer messageColor = theme.getMessageScreen().botBackgroundColor;
            if (messageColor != null) {
                // The cast requires the bubble background to be a GradientDrawable, or
                // construction fails with a ClassCastException.
                GradientDrawable drawable = (GradientDrawable) messageTextView.getBackground();
                drawable.setColor(messageColor);
            }
        }
    }
}
