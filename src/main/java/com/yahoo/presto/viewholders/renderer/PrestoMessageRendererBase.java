/*
 * Base rendering shared by message renderers: it shows or hides the timestamp and fills in the
 * sender avatar. The avatar source is chosen in this order: the contact's bitmap, then the
 * conversation bot's icon URL loaded by Glide as a circle, then the contact's initials, then a
 * placeholder drawable. Subclasses call render first and then fill their own views.
 */
package com.yahoo.presto.viewholders.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.yahoo.presto.R;
import com.yahoo.presto.bot.BotListManager;
import com.yahoo.presto.contacts.PrestoContactsManager;
import com.yahoo.presto.data.PrestoBotInfo;
import com.yahoo.presto.data.PrestoContact;
import com.yahoo.presto.data.PrestoConversation;
import com.yahoo.presto.data.PrestoMessage;
import com.yahoo.presto.utils.ConversationHelper;
import com.yahoo.presto.utils.GlideCircleTransform;
import com.yahoo.presto.utils.Log;
import com.yahoo.presto.utils.PrestoContactUtils;
import com.yahoo.presto.viewholders.PrestoMessageViewHolder;

public abstract class PrestoMessageRendererBase implements IPrestoMessageRenderer {
    static String TAG = PrestoMessageRendererBase.class.getSimpleName();

    public void render(Context context, PrestoMessage message, PrestoConversation prestoConversation, PrestoMessageViewHolder viewHolder) {
        if (viewHolder.timestampView != null) {
            if (message.showTimestamp) {
                viewHolder.timestampView.setText(ConversationHelper.getTimeStampStringWithTime(message.mTimeStampUTCMillis));
                viewHolder.timestampView.setVisibility(View.VISIBLE);
            } else {
                // GONE rather than INVISIBLE, so a hidden timestamp takes no space in the row.
                viewHolder.timestampView.setVisibility(View.GONE);
            }
        }

        // Empty defaults make each later test fall through: an empty URL skips Glide, and empty
        // initials skip the initials branch.
        String avatarIconUrl = "";
        Bitmap avatarIconBitmap = null;
        String contactInitials = "";

        // A sender found among contacts supplies a bitmap and initials; otherwise the
        // conversation's bot participant supplies an icon URL, whatever the sender id.
        PrestoContact prestoContact = PrestoContactsManager.getContactByUserId(context,
                message.mSenderUserId);
        if (prestoContact != null) {
            if (prestoContact.getAvatarBitmap() != null) {
                avatarIconBitmap = prestoContact.getAvatarBitmap();
            }
            contactInitials = PrestoContactUtils.contactInitials(prestoContact.getFirstName(),
                    prestoContact.getLastName());
        } else {
            PrestoBotInfo botInfo = BotListManager.getBotInfo(context,
                    prestoConversation.getBotParticipant());
            if (botInfo != null) {
                avatarIconUrl = botInfo.getIconUrl();
            }
        }

        // Assumes the initials layout and text exist whenever the icon view does, since these
        // branches use them without null checks.
        if (viewHolder.userIconView != null) {
            viewHolder.userIconView.setVisibility(View.VISIBLE);
            if (avatarIconBitmap != null) {
                viewHolder.userIconView.setImageBitmap(avatarIconBitmap);
                viewHolder.prestoInitialsAvatarLayout.setVisibility(View.INVISIBLE);
            } else if (avatarIconUrl != null && !avatarIconUrl.isEmpty()) {
                Glide.with(context).load(avatarIconUrl)
                        .transform(new BitmapTransformation[]{new GlideCircleTransform(context)})
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(viewHolder.userIconView);
                viewHolder.prestoInitialsAvatarLayout.setVisibility(View.INVISIBLE);
            } else if (contactInitials.length() > 0) {
                viewHolder.initialsTextView.setText(contactInitials);
                viewHolder.prestoInitialsAvatarLayout.setVisibility(View.VISIBLE);
                // Hidden here; userIconView is made visible again at the start of this block, so a
                // recycled holder shows it for later messages.
                viewHolder.userIconView.setVisibility(View.INVISIBLE);
            } else {
                Log.e(TAG, "Error setting user icon, setting place holder icon.");
                viewHolder.userIconView.setImageResource(R.drawable.ic_bot_head);
                viewHolder.prestoInitialsAvatarLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

}
