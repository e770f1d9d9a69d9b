/*
 * Feeds a RecyclerView of coming-soon bot cards from a list that setBotList replaces as a whole.
 * Binding a card sets the bot's display name in a bundled bold font and loads its icon into a
 * circle with Glide, or uses a bundled drawable when the icon URL fails the web-URL check. Tapping
 * a card reads the bot back from the card container's tag and passes it to the
 * PrestoConversationSelectedListener, together with a shared-element transition built around the
 * icon. setBotList only swaps the list contents, so the caller must refresh the view afterwards.
 */
package com.yahoo.presto.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.yahoo.presto.R;
import com.yahoo.presto.data.PrestoBotInfo;
import com.yahoo.presto.interfaces.PrestoConversationSelectedListener;
import com.yahoo.presto.utils.GlideCircleTransform;
import com.yahoo.presto.viewholders.BotComingSoonViewHolder;

import java.util.ArrayList;
import java.util.List;

public class BotComingSoonAdapter extends RecyclerView.Adapter<BotComingSoonViewHolder> {

    /**
     * Receives the tapped bot together with the transition options.
     */
    private PrestoConversationSelectedListener clickListener;

    /**
     * Owned by the adapter: setBotList copies the elements in, so later changes to the caller's
     * list do not reach it.
     */
    protected List<PrestoBotInfo> mBotList = new ArrayList<>();
    /**
     * Must be an Activity, because the click handler casts it to one to build the transition.
     */
    protected Context mContext;

    public BotComingSoonAdapter(Context context, PrestoConversationSelectedListener botInterface) {
        this.mContext = context;
        this.clickListener = botInterface;
    }

    @Override
    public BotComingSoonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bot_comingsoon_card, parent, false);
        return new BotComingSoonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BotComingSoonViewHolder holder, int position) {

        PrestoBotInfo prestoBotInfo = mBotList.get(position);
        holder.botName.setText(prestoBotInfo.getDisplayName());

        // set the font
        Typeface tf = Typeface.createFromAsset(holder.botName.getContext().getAssets(),
                "fonts/dosisBold.ttf");

        // The typeface is created from the asset again on every bind.
        holder.botName.setTypeface(tf);
        String mediaUrl = prestoBotInfo.getIconUrl();
        // A null, empty or non-matching URL falls through to the default icon; for example "" or
        // "not a url" both show ic_bot_head.
        if ((mediaUrl != null) && (!mediaUrl.isEmpty()) && (Patterns.WEB_URL.matcher(mediaUrl).matches())) {
            // SOURCE caches the original download on disk, and the circle crop is applied when the
            // image is shown.
            Glide.with(holder.botIcon.getContext())
                    .load(mediaUrl)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .transform(new GlideCircleTransform(mContext))
                    .into(holder.botIcon);
        } else {
            // default icon when the URL is missing or invalid
            holder.botIcon.setImageResource(R.drawable.ic_bot_head);
        }

        // Final copy so the anonymous listener can name the icon as the shared element.
        final ImageView iconImageView = holder.botIcon;

        // plumb in onclick
        holder.botOverAllContainer.setTag(R.id.botComingSoonContainer, prestoBotInfo);
        // The listener reads the bot from the keyed tag rather than the local variable, so a
        // recycled card reports the bot it is bound to at click time.
        holder.botOverAllContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityOptionsCompat options = ActivityOptionsCompat.
                        makeSceneTransitionAnimation((Activity) mContext, iconImageView, "iconTransition");

                // The icon travels as the shared element under the name "iconTransition".
                clickListener.onBotSelected(((PrestoBotInfo) v.getTag(R.id.botComingSoonContainer)), options);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mBotList.size();
    }

    //FIXME this shares code with BotMarketplaceAdapter. Need to refactor out
    public void setBotList(List<PrestoBotInfo> botList) {

        mBotList.clear();
        // Clears first, so repeated calls replace the list rather than add to it; duplicates in
        // the input are kept.
        mBotList.addAll(botList);
    }
}
