/*
 * Feeds a RecyclerView of screenshot images from a list of URLs that it holds by reference. Each
 * row loads its URL with Glide, showing a loader drawable until the image arrives. A row whose URL
 * is null, empty or not a web URL gets no load and no visibility change.
 */
package com.yahoo.presto.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.yahoo.presto.R;
import com.yahoo.presto.viewholders.BotDetailViewHolder;

import java.util.List;

public class PrestoDetailedScreenAdapter extends RecyclerView.Adapter<BotDetailViewHolder> {
    /**
     * Not copied, so later changes to the caller's list change what the adapter shows and counts.
     */
    List<String> mScreenshots;
    public PrestoDetailedScreenAdapter(List<String> pScreenshots)
    {
        mScreenshots = pScreenshots;
    }
    @Override
    public BotDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View botDetailViewItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.detailed_screenshot_item, parent, false);

        return new BotDetailViewHolder(botDetailViewItem);
    }

    @Override
    public void onBindViewHolder(BotDetailViewHolder holder, int position) {
        String url = mScreenshots.get(position);
        if ((url != null) && (!url.isEmpty()) && (Patterns.WEB_URL.matcher(url).matches())) {
            // ALL caches both the original download and the resized result on disk.
            Glide.with(holder.screenshotImageView.getContext())
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.screenshot_loader)
                    .into(holder.screenshotImageView);
            // make the screenshot visible
            holder.screenshotImageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // Includes entries with invalid URLs, which still take a row.
        return mScreenshots.size();
    }
}
