package com.yahoo.presto.adapters;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.yahoo.presto.PrestoConversationActivity;
import com.yahoo.presto.PrestoMainActivity;
import com.yahoo.presto.R;
import com.yahoo.presto.data.PrestoConversation;
import com.yahoo.presto.data.PrestoMessage;
import com.yahoo.presto.db.DatabaseUtil;
import com.yahoo.presto.db.PrestoContentProvider;
import com.yahoo.presto.utils.AccountUtils;
import com.yahoo.presto.utils.ConversationHelper;
import com.yahoo.presto.utils.GlideCircleTransform;
import com.yahoo.presto.utils.I13nUtils;
import com.yahoo.presto.utils.Log;
import com.yahoo.presto.viewholders.PrestoConversationChooserViewHolder;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Adapter for the conversation chooser list
 */
public class PrestoConversationChooserAdapter extends RecyclerView.Adapter<PrestoConversationChooserViewHolder> {
    public static final String TAG = PrestoConversationChooserAdapter.class.getSimpleName();

    private Context mContext;
    private Cursor mCursor;


    /**
     * The context must be an Activity; a click casts it to one to start the conversation screen.
     */
    public PrestoConversationChooserAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public PrestoConversationChooserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View botChooserLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_item, parent, false);
        return new PrestoConversationChooserViewHolder(botChooserLayoutView);
    }

    @Override
    public void onBindViewHolder(PrestoConversationChooserViewHolder holder, int position) {

        // Throws if the cursor cannot reach the row, which is what happens if it has changed
        // without a swapCursor.
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("Couldn't move cursor to position " + position);
        }

        bindViewHolder(holder, mCursor, position);

    }

    //bind data with the provided holder
    private void bindViewHolder(PrestoConversationChooserViewHolder holder, Cursor cursor, final int position) {

        // Read at once, since the shared cursor is moved again for other rows.
        final PrestoConversation prestoConversation = PrestoConversation.fromCursor(cursor);

        Log.i(TAG, "conversationChooserAdapterViewBinder: " + prestoConversation.getUserId() + " " + prestoConversation.getBotParticipant() + " " + prestoConversation.getConversationId() + " " + prestoConversation.getIconResourceID() + " " + prestoConversation.getParticipants());

        //bind the holder view with the cursor results.
        holder.botDescription.setText(prestoConversation.getDescription());
        holder.botName.setText(prestoConversation.getTitle());

        // set the font
        Typeface tf = Typeface.createFromAsset(holder.botName.getContext().getAssets(),
                "fonts/dosisBold.ttf");

        holder.botName.setTypeface(tf);
        String mediaUrl = prestoConversation.getIconUrl();
        if ((mediaUrl != null) && (!mediaUrl.isEmpty()) && (Patterns.WEB_URL.matcher(mediaUrl).matches())) {
            Glide.with(holder.botIcon.getContext())
                    .load(mediaUrl)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .transform(new GlideCircleTransform(mContext))
                    .into(holder.botIcon);
        } else {
            // fall back to the conversation's icon resource
            Glide.with(holder.botIcon.getContext())
                    .load(resIdToUri(mContext, prestoConversation.getIconResourceID()))
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(holder.botIcon);
        }

        // hidden until the last message turns out to be unread
        holder.unreadMsgIndicator.setVisibility(View.INVISIBLE);

        // Loads the last message off the main thread; the result can land on a holder that has
        // since been recycled for another row.
        updateLastMessageOnConversation(holder, prestoConversation);

        // plumb in conversationChooser onclick
        holder.botOverAllContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, PrestoConversationActivity.class);
                // The request code 10 is returned to the hosting Activity's onActivityResult.
                intent.putExtra("conversation", prestoConversation);
                ((Activity) mContext).startActivityForResult(intent, 10);
                //I13n log for conversationChooerList click
                I13nUtils.logClick(v.getContext(), v, prestoConversation, position);
            }
        });
    }

    // TODO Cache on Selection?
    public PrestoConversation getConversationByPos(int position) {
        // Moves the shared cursor as well, so the row it points to changes.
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("Couldn't move cursor to position " + position);
        }

        return PrestoConversation.fromCursor(mCursor);
    }

    @Override
    public int getItemCount() {
        // A null cursor counts as an empty list.
        return (mCursor != null) ? mCursor.getCount() : 0;
    }

    /**
     * Closes the old cursor before taking the new one, so nothing else may still be reading it;
     * passing the same cursor again does nothing.
     */
    public void swapCursor(Cursor newCursor) {
        if (newCursor != mCursor) {

            if (mCursor != null) {
                mCursor.close();
            }

            mCursor = newCursor;
            notifyDataSetChanged();
        }
    }

    /**
     * Builds an android.resource URI from the package name and resource id, so Glide can load a
     * local resource.
     */
    public static Uri resIdToUri(Context context, int resId) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                context.getPackageName() + "/" + resId);
    }

    private void updateLastMessageOnConversation(final PrestoConversationChooserViewHolder viewHolder, final PrestoConversation prestoConversation) {
        Observable.create(new Observable.OnSubscribe<PrestoMessage>() {
            @Override
            public void call(Subscriber<? super PrestoMessage> subscriber) {
                // The user id is read from the main activity's context, while the read-state
                // lookup below uses mContext.
                Uri lastMessageUri = PrestoContentProvider.buildLastMessageUri(AccountUtils.getuserId(PrestoMainActivity.getContext()), prestoConversation.getConversationId());

                Cursor c = mContext.getContentResolver().query(lastMessageUri, null, null, null, null);
                // Nothing is emitted when there is no message, so the description keeps the value
                // set during binding.
                if (c != null && c.moveToFirst()) {
                    PrestoMessage latestPrestoMessage = PrestoMessage.fromProjectionCursor(c);
                    subscriber.onNext(latestPrestoMessage);
                    // The cursor may be closed twice, here and again just below.
                    c.close();
                }

                if (c != null) {
                    c.close();
                }
            }
        })
        .subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<PrestoMessage>() {
              @Override
              public void onCompleted() {

              }

              @Override
              public void onError(Throwable e) {
                  viewHolder.botDescription.setText("Error setting Bot Description text.");
              }

              @Override
              public void onNext(PrestoMessage prestoMessage) {

                  //set description as well as timestamp of latest message
                  viewHolder.botDescription.setText(ConversationHelper.getMessageStringForChatHistory(prestoMessage));
                  viewHolder.botLastMessageTimestamp.setText(ConversationHelper.getMessageTimeStampString(prestoMessage));

                  // Read message rule (check if last message Id is different from last read message Id)
                  String lastReadMsgId = DatabaseUtil.getLastReadMsgId(mContext, AccountUtils.getuserId(mContext), prestoConversation.getConversationId());

                  // The indicator is shown only when both ids are non-empty and not equal; if no
                  // read id is stored, the chat counts as read.
                  if (lastReadMsgId != null && !lastReadMsgId.isEmpty() &&
                          !prestoMessage.getMessageId().isEmpty() &&
                          !prestoMessage.getMessageId().equals(lastReadMsgId)) {
                      viewHolder.unreadMsgIndicator.setVisibility(View.VISIBLE);

                  }

              }
          });

    }

}
