/*
 * Renders image messages. After the base renderer fills the timestamp and avatar, it sets the
 * title and subtitle text, loads the media URL into the image view with Glide, and makes all three
 * views open the message's attribution URL in a browser. An optional listener, attached through
 * attachMessageRendererInterface, is told before each such launch. Every branch resets tags,
 * listeners or the image when a message lacks data, because holders are recycled and would
 * otherwise keep the previous message's state.
 */
package com.yahoo.presto.viewholders.renderer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Patterns;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.yahoo.presto.R;
import com.yahoo.presto.bot.MessageFilter;
import com.yahoo.presto.data.PrestoConversation;
import com.yahoo.presto.data.PrestoMessage;
import com.yahoo.presto.utils.Log;
import com.yahoo.presto.viewholders.ImageMessageViewHolder;
import com.yahoo.presto.viewholders.PrestoMessageViewHolder;

public class ImagePrestoMessageRenderer extends PrestoMessageRendererBase {
    /**
     * Null until attachMessageRendererInterface is called; each click path checks it before
     * notifying.
     */
    private PrestoMessageRendererInterface rendererInterface;

    public interface PrestoMessageRendererInterface {
        void onTargetURLClicked();
    }

    public void render(Context context, PrestoMessage message, PrestoConversation prestoConversation, PrestoMessageViewHolder viewHolder) {
        super.render(context, message, prestoConversation, viewHolder);

        // Only ImageMessageViewHolder has the title, subtitle and image fields; other holders get
        // just the base rendering.
        if (ImageMessageViewHolder.class.isInstance(viewHolder)) {
            ImageMessageViewHolder imageHolder = (ImageMessageViewHolder) viewHolder;
            handleImageView(imageHolder, message);
        }
    }

    public void attachMessageRendererInterface(PrestoMessageRendererInterface prestoMessageRendererInterface) {
        rendererInterface = prestoMessageRendererInterface;
    }

    /**
     * Handles a click on a title or subtitle. It reads the URL stored as a tag under the view's
     * own id, and ignores empty values and values whose parsed Uri has no scheme. Otherwise it
     * notifies the listener, then starts an ACTION_VIEW intent.
     */
    private void attachClickHandlerOnView(View v, int resId) {
        String attributionUrl = (String) v.getTag(resId);
        if (attributionUrl == null || attributionUrl.isEmpty()) {
            return;
        }
        Uri destination = Uri.parse(attributionUrl);
        if (destination.getScheme() == null) {
            return;
        }
        if (rendererInterface != null) {
            rendererInterface.onTargetURLClicked();
        }
        // Logs and ignores the link if no app can handle it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(attributionUrl));
        try {
            v.getContext().startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    protected void handleImageView(ImageMessageViewHolder holder, final PrestoMessage message) {
        // Computed once here; the image click listener captures it, while the title and subtitle
        // read it back from their tags when clicked.
        final String attributionUrl  = MessageFilter.extractPrestoMediaAttributionUrl(message);
        if (holder.titleTextView != null) {
            holder.titleTextView.setText(MessageFilter.extractMsgTitle(message));

            // Listeners are added only when there is a link and cleared from a recycled view
            // if this message has none.
            if (attributionUrl != null && !attributionUrl.isEmpty()) {
                // The tag key is the view's own id, and attachClickHandlerOnView reads the tag
                // back with the same key.
                holder.titleTextView.setTag(R.id.titleTextView, attributionUrl);
                holder.titleTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        attachClickHandlerOnView(v, R.id.titleTextView);
                    }
                });
            } else {
                holder.titleTextView.setTag(R.id.titleTextView, null);
                holder.titleTextView.setOnClickListener(null);
            }
        }

        if(holder.subtitleTextView != null) {
            holder.subtitleTextView.setText(MessageFilter.extractMsgSubtitle(message));

            if (attributionUrl != null && !attributionUrl.isEmpty()) {
                holder.subtitleTextView.setTag(R.id.subtitleTextView, attributionUrl);
                holder.subtitleTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        attachClickHandlerOnView(v, R.id.subtitleTextView);
                    }
                });
            } else {
                holder.subtitleTextView.setTag(R.id.subtitleTextView, null);
                holder.subtitleTextView.setOnClickListener(null);
            }
        }
        final String url = MessageFilter.extractPrestoMediaUrl(message);
        // Loads only URLs that Patterns.WEB_URL accepts; others clear the image.
        if (url != null && !url.isEmpty() && Patterns.WEB_URL.matcher(url).matches()) {
            try {
                // The tag records the link for this row; the image's click listener below uses the
                // captured value rather than reading this tag.
                holder.imageView.setTag(R.id.image, attributionUrl);
                // Message type 2 caches the transformed result, others cache the source
                if (message.getMessageType() == 2){
                    Glide.with(holder.imageView.getContext()).load(url).diskCacheStrategy(DiskCacheStrategy.RESULT).into(holder.imageView);
                } else {
                    Glide.with(holder.imageView.getContext()).load(url).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.imageView);
                }

                Log.d(TAG, "handleImageView: " + attributionUrl);

                // A new listener is set on each bind, replacing the one from any earlier message
                // the recycled view showed.
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same checks as attachClickHandlerOnView: a missing link or a link with
                        // no scheme makes the click do nothing.
                        if (attributionUrl == null || attributionUrl.isEmpty()) {
                            return;
                        }

                        Uri destination = Uri.parse(attributionUrl);
                        if (destination.getScheme() == null) {
                            return;
                        }

                        if (rendererInterface != null) {
                            rendererInterface.onTargetURLClicked();
                        }

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, destination);
                        try {
                            v.getContext().startActivity(browserIntent);
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, e.getMessage());
                        }

                    }
                });
            } catch (NullPointerException e) {
                Log.e(TAG, e.getMessage());
            }
        } else {
            // Cancels any pending Glide load so an earlier request cannot fill this view later,
            // then blanks the image and drops its link and listener.
            Glide.clear(holder.imageView);
            holder.imageView.setImageDrawable(null);
            holder.imageView.setTag(R.id.image, null);
            holder.imageView.setOnClickListener(null);
        }
    }
}
