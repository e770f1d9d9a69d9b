/*
 * Feeds one message's suggested responses into a RecyclerView as clickable text chips and reports
 * which chip was tapped. setMessage replaces the backing message and refreshes the list, and
 * getItemCount reads the size of that message's response list. onBindViewHolder puts each
 * response's text on an inflated chip, tags the chip with the response object and makes the
 * adapter its click handler. onClick reads that tag back and hands the message and response to the
 * registered listener. At bind time applyTheme fills each chip with a color from the theme named
 * by the stored theme id.
 */
package com.yahoo.presto.suggestedresponses;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yahoo.presto.R;
import com.yahoo.presto.data.PrestoMessage;
import com.yahoo.presto.data.SuggestedResponse;
import com.yahoo.presto.theme.Theme;
import com.yahoo.presto.theme.ThemeManager;
import com.yahoo.presto.utils.Log;
import com.yahoo.presto.viewholders.SuggestedResponseSelectedListener;
import com.yahoo.squidi.DependencyInjectionService;

/**
 * {@link RecyclerView.Adapter} for a suggested responses view.
 *
 * Shows a text view as rounded chip displaying each suggested response.
 */

public class SuggestedResponsesAdapter extends RecyclerView.Adapter<SuggestedResponsesAdapter.SuggestedResponseViewHolder> implements View.OnClickListener {

    /**
     * View Holder
     */
    public class SuggestedResponseViewHolder extends RecyclerView.ViewHolder {
        public SuggestedResponseViewHolder(View itemView) {
            super(itemView);
        }
    }

    private PrestoMessage message = null;
    private String mThemeId;
    /**
     * Pixel radius handed to GradientDrawable.setCornerRadius; 100 px fully rounds the ends of any
     * chip up to 200 px tall.
     */
    private final int BUTTON_CORNER_RADIUS = 100;

    private SuggestedResponseSelectedListener suggestedResponseSelectedListener;

    public SuggestedResponsesAdapter() {

    }

    @Override
    public SuggestedResponseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Create a new suggested response chip view
        View prestoSuggestedResponseView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.suggested_response_chip, parent, false);

        // Create a new view holder
        SuggestedResponseViewHolder viewHolder = new SuggestedResponseViewHolder(prestoSuggestedResponseView);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(SuggestedResponseViewHolder holder, int position) {

        // Reached only while a message is set, since getItemCount reports 0 for a null message;
        // the element is cast, so every entry in the list must be a SuggestedResponse.
        SuggestedResponse sr = (SuggestedResponse) this.message.getSuggestedResponses().get(position);

        TextView tv = (TextView) holder.itemView;
        tv.setText(sr.text);
        // The response is stored under the R.id.text tag key so onClick can recover it from the
        // clicked view without tracking positions.
        holder.itemView.setTag(R.id.text, sr);

        // One listener is shared by all chips; the tag set above is what tells them apart.
        holder.itemView.setOnClickListener(this);

        applyTheme(holder);

    }

    @Override
    public int getItemCount() {
        return ((this.message != null)
                ? this.message.getSuggestedResponses().size() : 0);
    }

    public void setMessage(PrestoMessage m) {
        this.message = m;
        // A full refresh: every visible chip is rebound against the new message's responses.
        this.notifyDataSetChanged();
    }

    public void setThemeId(String themeId) {
        // Only stores the id; chips already bound keep their colors until they are bound again.
        mThemeId = themeId;
    }
    public void applyTheme(SuggestedResponseViewHolder holder) {
        ThemeManager themeManager = DependencyInjectionService.getInstance(ThemeManager.class);
        // A null or unknown id yields null here, which leaves the chip's inflated background
        // untouched.
        Theme theme = themeManager.get(mThemeId);

        if (theme != null) {
            Theme.MessageScreen messageScreenTheme = theme.getMessageScreen();
            // The theme's foreground color becomes the chip's fill, so a theme without
            // bot_foreground_color leaves the chip as inflated.
            Integer bgImage = messageScreenTheme.botForegroundColor;
            if (bgImage != null) {
                try {
                    Drawable background = holder.itemView.getBackground();
                    // Only a GradientDrawable background can be recolored and rounded in place;
                    // any other background is left alone.
                    if (background instanceof GradientDrawable) {
                        GradientDrawable bgShape = (GradientDrawable) background;
                        bgShape.setColor((int) bgImage);
                        bgShape.setCornerRadius(BUTTON_CORNER_RADIUS);
                    }
                } catch (Exception e) {
                    // Styling failures are logged rather than thrown, so a bad theme value does
                    // not stop the chip from binding.
                    Log.e("PrestoSRA", e.getMessage());
                }
            }
        }
    }

    public void setSuggestedResponseSelectedListener(SuggestedResponseSelectedListener srsl) {
        this.suggestedResponseSelectedListener = srsl;
    }

    @Override
    public void onClick(View v) {
        if (suggestedResponseSelectedListener != null) {
            SuggestedResponse sr = (SuggestedResponse) v.getTag(R.id.text);
            if (sr != null) {
                // Passes the adapter's current message along with the chosen response.
                suggestedResponseSelectedListener.onSuggestedResponseSelected(message, sr);
            }
        }
    }

}
