/*
 * Serves a ViewPager whose pages are bot marketplace cards. instantiateItem inflates a fresh page,
 * binds it through bindViewHolder, adds it to the container and returns the page view itself as
 * the key. isViewFromObject and destroyItem depend on that key being the view. Binding fills in
 * the name, description, icon and an optional background image. It also wires the details button
 * to the selection listener and a click log call, then applies colors from the bot's theme when
 * ThemeManager knows its id.
 */
package com.yahoo.presto.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.PagerAdapter;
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
import com.yahoo.presto.theme.Theme;
import com.yahoo.presto.theme.ThemeManager;
import com.yahoo.presto.utils.GlideCircleTransform;
import com.yahoo.presto.utils.I13nUtils;
import com.yahoo.presto.utils.Log;
import com.yahoo.presto.viewholders.BotMarketplaceViewHolder;
import com.yahoo.squidi.DependencyInjectionService;

import java.util.ArrayList;
import java.util.List;

public class BotMarketplaceAdapter extends PagerAdapter {

    /**
     * Tag for debug logging when the button background cannot be recolored.
     */
    private static final String TAG = BotMarketplaceAdapter.class.getName();
    /**
     * Alpha given to the color layer when a background image is present, so that the image shows
     * through.
     */
    private final float BKGD_ALPHA = 0.7f;
    private PrestoConversationSelectedListener clickListener;

    protected Context mContext;
    /**
     * Replaced as a whole by setBotList; getCount and getBotInfo both read from it.
     */
    protected List<PrestoBotInfo> mBotList;

    public BotMarketplaceAdapter(Context context, PrestoConversationSelectedListener botInterface) {
        this.mContext = context;
        mBotList = new ArrayList<PrestoBotInfo>();
        this.clickListener = botInterface;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the page view as its key.
        return view == object;
    }


    @Override
    public int getCount() {
        return mBotList.size();
    }


    // Create a new view for each item referenced by the adapter
    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Not attached on inflate; the page is added to the container explicitly below.
        View botMarketplaceLayoutView = LayoutInflater.from(mContext).
                inflate(R.layout.bot_marketplace_item, container, false);

        BotMarketplaceViewHolder viewHolder = new BotMarketplaceViewHolder(botMarketplaceLayoutView);
        //bind data with ui
        bindViewHolder(viewHolder, position);

        // A PagerAdapter must add its own page to the container before returning the key.
        container.addView(botMarketplaceLayoutView);

        return botMarketplaceLayoutView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view returned by instantiateItem, so the cast holds.
        container.removeView((View) object);
    }

    // Bind the data to the BotMarketplaceViewHolder
    public void bindViewHolder(BotMarketplaceViewHolder holder, final int position) {

        // Final so the click handler can pass the same bot to the click log.
        final PrestoBotInfo prestoBotInfo = mBotList.get(position);
        holder.botName.setText(prestoBotInfo.getDisplayName());

        // set the font
        Typeface tf = Typeface.createFromAsset(holder.botName.getContext().getAssets(),
                "fonts/dosisMedium.ttf");
        holder.botName.setTypeface(tf);

        holder.botDescription.setText(prestoBotInfo.getBotDescription());

        String mediaUrl = prestoBotInfo.getIconUrl();
        if ((mediaUrl != null) && (!mediaUrl.isEmpty()) && (Patterns.WEB_URL.matcher(mediaUrl).matches())) {
            Glide.with(holder.botIcon.getContext())
                    .load(mediaUrl)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .transform(new GlideCircleTransform(mContext))
                    .into(holder.botIcon);
        } else {
            mediaUrl = prestoBotInfo.getIconUrl();
            if ((mediaUrl != null) && (!mediaUrl.isEmpty()) && (Patterns.WEB_URL.matcher(mediaUrl).matches())) {
                Glide.with(holder.botIcon.getContext())
                        .load(mediaUrl)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .transform(new GlideCircleTransform(mContext))
                        .into(holder.botIcon);
            } else {
                // default icon when the URL is missing or invalid
                holder.botIcon.setImageResource(R.drawable.ic_bot_head);
            }
        }

        final ImageView iconImageView = holder.botIcon;

        // plumb in view details onclick
        holder.botViewDetailsButton.setTag(R.id.botViewDetailsButton, prestoBotInfo);
        // Keyed tag carries the bot to the click handler.
        holder.botViewDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityOptionsCompat options = ActivityOptionsCompat.
                        makeSceneTransitionAnimation((Activity) mContext, iconImageView, "iconTransition");

                //call clickListener's method like onBotSelected() and pass the clicked botInfo
                clickListener.onBotSelected((PrestoBotInfo) v.getTag(R.id.botViewDetailsButton), options);
                // Logged after the selection callback, with the bot and its page position.
                I13nUtils.logClick(mContext, v, prestoBotInfo, position);
            }
        });

        String bkgrdImage = prestoBotInfo.getBgImageUrl();
        // The background is loaded only for a valid URL; otherwise the freshly inflated page keeps
        // its layout default.
        if ((bkgrdImage != null) && (!bkgrdImage.isEmpty()) && (Patterns.WEB_URL.matcher(bkgrdImage).matches())) {

            // Glide (Image load library) is used to handle image load, caching and image lifecycle requests
            Glide.with(holder.botCardBackgroundImageView.getContext())
                    .load(bkgrdImage)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(holder.botCardBackgroundImageView);

        }

        // A null theme id, or an id that ThemeManager does not resolve, leaves the page unthemed.
        if (prestoBotInfo.getThemeId() != null) {
            ThemeManager mgr = DependencyInjectionService.getInstance(ThemeManager.class);
            Theme theme = mgr.get(prestoBotInfo.getThemeId());
            if (theme != null) {
                // Presence is judged by a null check alone, not by the URL check above, so an
                // empty string still counts as an image and dims the color layer.
                applyTheme(theme, holder, (prestoBotInfo.getBgImageUrl() == null) ? false : true);
            }
        }
    }

    /**
     * Both colors are optional: a null color leaves that part of the card unchanged.
     */
    public void applyTheme(Theme theme, BotMarketplaceViewHolder holder, boolean hasBackgroundImage) {
        //set the theme's botBackgroundColor
        Integer colorLayout = theme.getMessageScreen().botBackgroundColor;
        //If BKGD image is also present than apply some transparency to show the image in the background.
        if (colorLayout != null) {
            holder.botLinearColorLayout.setBackgroundColor(colorLayout);
            // With an image, the color layer is drawn at 0.7 alpha; without one it stays opaque.
            if (hasBackgroundImage)
                holder.botLinearColorLayout.setAlpha(BKGD_ALPHA);
        }

        // The cast fails when the button's background is not a GradientDrawable, and then only the
        // foreground color is skipped.
        try {
            //set the theme's botForegroundColor
            GradientDrawable drawable = (GradientDrawable) holder.botViewDetailsButton.getBackground();
            Integer foregroundColor = theme.getMessageScreen().botForegroundColor;
            if (foregroundColor != null) {
                drawable.setColor(foregroundColor);
            }

        } catch (ClassCastException exception) {
            // The failure is logged at debug level and the page still shows.
            Log.d(TAG, exception.getMessage());

        }
    }

    public void setBotList(List<PrestoBotInfo> botList) {
        mBotList.clear();
        mBotList.addAll(botList);
    }

    public PrestoBotInfo getBotInfo(int position) {
        // Positions follow the current list, and an out-of-range index throws.
        return mBotList.get(position);
    }

}
