/*
 * Feeds a RecyclerView of chat messages from a database cursor, turning each row into a
 * PrestoMessage. getItemViewType packs the message type together with owner and title flag bits.
 * onCreateViewHolder strips those bits to pick a layout and holder. onBindViewHolder hands the
 * message to a renderer chosen by message type, marks which messages show a timestamp, and tells
 * the suggested-response listener whether the message at position 0 has suggestions. Callers
 * replace the data with swapCursor or incrementCursor, and a data-set observer on the current
 * cursor refreshes the whole list on any cursor change.
 */
package com.yahoo.presto.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.yahoo.presto.R;
import com.yahoo.presto.bot.LiveBotListManager;
import com.yahoo.presto.bot.MessageFilter;
import com.yahoo.presto.data.PrestoBotInfo;
import com.yahoo.presto.data.PrestoConversation;
import com.yahoo.presto.data.PrestoMessage;
import com.yahoo.presto.utils.AccountUtils;
import com.yahoo.presto.utils.ConversationHelper;
import com.yahoo.presto.utils.Log;
import com.yahoo.presto.viewholders.CarouselMessageViewHolder;
import com.yahoo.presto.viewholders.GroupMetaInformationViewHolder;
import com.yahoo.presto.viewholders.ImageMessageViewHolder;
import com.yahoo.presto.viewholders.MessageSuggestedResponseListener;
import com.yahoo.presto.viewholders.PrestoMessageViewHolder;
import com.yahoo.presto.viewholders.PrestoTextMessageViewHolder;
import com.yahoo.presto.viewholders.SuggestedResponseSelectedListener;
import com.yahoo.presto.viewholders.UnsupportedMessageViewHolder;
import com.yahoo.presto.viewholders.renderer.CarouselPrestoMessageRenderer;
import com.yahoo.presto.viewholders.renderer.GroupMetaInformationPrestoMessageRenderer;
import com.yahoo.presto.viewholders.renderer.IPrestoMessageRenderer;
import com.yahoo.presto.viewholders.renderer.ImagePrestoMessageRenderer;
import com.yahoo.presto.viewholders.renderer.TextPrestoMessageRenderer;
import com.yahoo.squidi.DependencyInjectionService;

import java.util.HashMap;
import java.util.Map;

public class PrestoMessagesCursorAdapter extends RecyclerView.Adapter<PrestoMessageViewHolder> {

    // Flag bit in the view type marking messages sent by the current user
    private static final int IS_OWNER = 0x8000000;

    // Flag bit in the view type marking image messages that carry a title
    private static final int HAS_TITLE = 0x4000000;

    /**
     * Gap that triggers a timestamp: 3 × 3600 × 1000 = 10,800,000 ms, which is three hours.
     */
    private final long TIMESTAMP_INTERVAL = 3 * 3600 * 1000;
    private final MessageSuggestedResponseListener messageSuggestedResponseListener;
    /**
     * Keyed by plain message type: 2 and 3 share the image renderer, and 7 to 10 share the group
     * meta renderer. A type without an entry is bound but not rendered.
     */
    private final Map<Integer, IPrestoMessageRenderer> messageRenderers;
    private final ImagePrestoMessageRenderer.PrestoMessageRendererInterface messageRendererInterface;
    /**
     * Theme of the conversation's bot, applied to the user's own text bubbles. It stays null while
     * the bot can't be found, so the lookup is retried on later view creations.
     */
    private String mCachedThemeId = null;

    private PrestoConversation mConversation;
    private DataSetObserver mDataSetObserver;
    private Context mContext;
    /**
     * Null means an empty list, since getItemCount then reports 0.
     */
    private Cursor mCursor = null;
    private LiveBotListManager liveBotListManager;


    public PrestoMessagesCursorAdapter(Context context,
                                       String pConversationId,
                                       SuggestedResponseSelectedListener suggestedResponseSelectedListener,
                                       MessageSuggestedResponseListener messageSuggestedResponseListener,
                                       ImagePrestoMessageRenderer.PrestoMessageRendererInterface messageRendererInterface,
                                       String userId) {
        // The conversation is resolved once, here; its bot participant is what fetchThemeId looks
        // up.
        mConversation = ConversationHelper.getConversationByYid(context, pConversationId, userId);
        mDataSetObserver = new NotifyingDataSetObserver();
        mContext = context;
        this.messageSuggestedResponseListener = messageSuggestedResponseListener;
        this.messageRendererInterface = messageRendererInterface;
        liveBotListManager = DependencyInjectionService.getInstance(LiveBotListManager.class);
        // Starts loading the bot list if it isn't ready, so a theme lookup that fails now may
        // succeed on a later view creation.
        if (!liveBotListManager.isReady()) {
            liveBotListManager.load();
        }
        TextPrestoMessageRenderer textPrestoMessageRenderer = new TextPrestoMessageRenderer();
        ImagePrestoMessageRenderer imagePrestoMessageRenderer = new ImagePrestoMessageRenderer();
        imagePrestoMessageRenderer.attachMessageRendererInterface(messageRendererInterface);
        CarouselPrestoMessageRenderer carouselRenderer = new CarouselPrestoMessageRenderer(suggestedResponseSelectedListener);
        GroupMetaInformationPrestoMessageRenderer groupMetaInformationPrestoMessageRenderer = new GroupMetaInformationPrestoMessageRenderer();
        messageRenderers = new HashMap<Integer, IPrestoMessageRenderer>();
        messageRenderers.put(5, carouselRenderer);
        messageRenderers.put(1, textPrestoMessageRenderer);
        messageRenderers.put(2, imagePrestoMessageRenderer);
        messageRenderers.put(3, imagePrestoMessageRenderer);
        messageRenderers.put(7, groupMetaInformationPrestoMessageRenderer);
        messageRenderers.put(8, groupMetaInformationPrestoMessageRenderer);
        messageRenderers.put(10, groupMetaInformationPrestoMessageRenderer);
        messageRenderers.put(9, groupMetaInformationPrestoMessageRenderer);
    }

    @Override
    public PrestoMessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The owner and title flags are removed before the switch, so the cases match plain message types.
        boolean isUser = (viewType & IS_OWNER) == IS_OWNER;
        boolean hasTitle = (viewType & HAS_TITLE) == HAS_TITLE;
        // Example: an own image message with a title arrives as 2 | HAS_TITLE | IS_OWNER and is
        // reduced back to 2 here.
        viewType = (viewType & ~IS_OWNER & ~HAS_TITLE);

        View view = null;
        LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        switch (viewType) {
            case 1: // text
                if (!isUser) {
                    view = inflater.inflate(R.layout.layout_message_text_left, parent, false);
                    return new PrestoTextMessageViewHolder(view);
                } else {
                    view = inflater.inflate(R.layout.layout_message_text_right, parent, false);

                    // The theme id is fetched once and cached for the adapter's lifetime.
                    if (mCachedThemeId == null) {
                         mCachedThemeId = fetchThemeId();
                    }

                    // Without a theme id, the right-hand text bubble uses the holder's default
                    // look.
                    return (mCachedThemeId != null) ? new PrestoTextMessageViewHolder(view, mCachedThemeId)
                            : new PrestoTextMessageViewHolder(view);
                }
            case 2: // image
            case 3:
                // The title flag in the view type chooses between the titled and plain image
                // layouts.
                PrestoMessage prestoMessage = PrestoMessage.fromCursor(mCursor);
                if (prestoMessage != null) {
                    if (hasTitle) {
                        view = inflater.inflate(R.layout.layout_message_image_text, parent, false);
                    } else {
                        view = inflater.inflate(R.layout.layout_message_image, parent, false);
                    }
                    return new ImageMessageViewHolder(view);
                }
                break;
            case 5: // carousel
                view = inflater.inflate(R.layout.layout_message_carousel, parent, false);
                return new CarouselMessageViewHolder(view);
            case 7: // group meta information
            case 8:
            case 9:
            case 10:
                view = inflater.inflate(R.layout.layout_message_group_meta, parent, false);
                return new GroupMetaInformationViewHolder(view);
            default:
                break;
        }

        // Reached by type 0 from getItemViewType, by types with no case above, and by image rows
        // that gave no message.
        view = inflater.inflate(R.layout.layout_message_unsupported, parent, false);
        return new UnsupportedMessageViewHolder(view);
    }

    private String fetchThemeId() {
        PrestoBotInfo prestoBotInfo = null;
        // Returns null if the bot list isn't loaded yet or has no entry for this conversation's
        // bot.
        if (this.liveBotListManager.isReady()) {
            prestoBotInfo = this.liveBotListManager.getBotById(mConversation.getBotParticipant());
        }
        return prestoBotInfo != null ? prestoBotInfo.getThemeId() : null;
    }

    @Override
    public void onBindViewHolder(PrestoMessageViewHolder holder, int position) {
        // Positions the shared cursor before the three-argument overload reads the row.
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        onBindViewHolder(holder, mCursor, position);
    }

    public void onBindViewHolder(PrestoMessageViewHolder holder, Cursor cursor, int position) {
        PrestoMessage message = PrestoMessage.fromCursor(cursor);

        // Compares this message with the row just before it, then moves the cursor back so later
        // reads see this message. Example: messages 4 hours apart differ by 14,400,000 ms, which
        // exceeds 10,800,000, so this message shows its time; messages 2 hours apart (7,200,000
        // ms) do not.
        if (position != 0) {
            cursor.moveToPosition(position - 1);
            PrestoMessage previousMessage = PrestoMessage.fromCursor(cursor);
            cursor.moveToPosition(position);
            if (message != null && previousMessage != null &&
                    Math.abs(message.mTimeStampUTCMillis - previousMessage.mTimeStampUTCMillis) > TIMESTAMP_INTERVAL) {
                message.showTimestamp = true;
            }
        }

        // The oldest message, at the top, always shows its time.
        if (position == cursor.getCount() - 1) {
            message.showTimestamp = true;
        }

        // Unsupported rows only show the raw message text and never touch the suggested responses.
        if (holder instanceof UnsupportedMessageViewHolder) {
            UnsupportedMessageViewHolder messageViewHolder = (UnsupportedMessageViewHolder) holder;
            messageViewHolder.messageView.setText(message.getRawMessage());
        } else {
            IPrestoMessageRenderer messageRenderer = messageRenderers.get(message.getMessageType());
            if (messageRenderer != null) {
                messageRenderer.render(mContext, message, mConversation, holder);
            }
            // Only the message at position 0 drives the suggested responses. They are shown if
            // someone else sent that message and it carries any, and hidden otherwise, so an own
            // message at position 0 hides them.
            if (position == 0) {
                if (!message.isOwner(mContext) && message.getSuggestedResponses().size() > 0) {
                    messageSuggestedResponseListener.onShowSuggestedResponses(message);
                } else {
                    messageSuggestedResponseListener.onHideSuggestedResponses();
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return (mCursor != null) ? mCursor.getCount() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is returned when there is no cursor or the position can't be reached, and it maps
        // to the unsupported view.
        int type = 0;
        if (mCursor != null && mCursor.moveToPosition(position)) {
            PrestoMessage prestoMessage = PrestoMessage.fromCursor(mCursor);
            type = prestoMessage.getMessageType();
            // Only image types get the title bit, and only for a non-empty title extracted from
            // the message.
            if (type == 2 || type == 3) {
                String msgTitle = MessageFilter.extractMsgTitle(prestoMessage);
                if (msgTitle != null && !msgTitle.isEmpty()) {
                    type |= HAS_TITLE;
                }
            }
            // The owner bit is set when the sender id matches the signed-in user's id.
            boolean isUser = prestoMessage.mSenderUserId.equals(AccountUtils.getuserId(mContext));
            if (isUser) {
                type |= IS_OWNER;
            }
        }
        return type;
    }

    /**
     * Replaces the cursor but reports only the rows from start to start + increment - 1 as
     * inserted, so callers must pass a cursor whose other rows are unchanged. Passing the current
     * cursor does nothing.
     */
    public void incrementCursor(Cursor newCursor, int start, int increment) {
        Log.w("PrestoMCA", "incremented");
        if (newCursor == mCursor) {
            return;
        }

        if (mCursor != null) {
            // Unlike swapCursor, this method closes the old cursor here instead of handing it back
            // to the caller.
            mCursor.close();
        }
        mCursor = newCursor;
        if (mCursor != null) {
            if (mDataSetObserver != null) {
                mCursor.registerDataSetObserver(mDataSetObserver);
            }
            notifyItemRangeInserted(start, increment);
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces the cursor, moves the observer to it and refreshes the whole list. The old cursor
     * is returned open, so closing it is left to the caller. When the same cursor is passed again,
     * nothing changes and null is returned.
     */
    public Cursor swapCursor(Cursor newCursor) {
        Log.w("PrestoMCA", "swapped to -> " + (newCursor == null ? "<NULL>" : ">-NON-NULL-<"));
        if (newCursor == mCursor) {
            return null;
        }
        Cursor oldCursor = mCursor;
        if (oldCursor != null && mDataSetObserver != null) {
            oldCursor.unregisterDataSetObserver(mDataSetObserver);
        }
        mCursor = newCursor;
        if (mCursor != null && mDataSetObserver != null) {
            mCursor.registerDataSetObserver(mDataSetObserver);
        }
        notifyDataSetChanged();
        return oldCursor;
    }

    /**
     * Registered on the current cursor, so any content change or invalidation redraws every row.
     */
    private class NotifyingDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            notifyDataSetChanged();
        }
    }
}
