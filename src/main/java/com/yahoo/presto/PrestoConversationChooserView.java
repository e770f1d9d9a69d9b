/*
 * Runs the swipe-to-delete list of conversations. initialize connects a vertical RecyclerView to
 * the adapter, finds the empty-state views and attaches an ItemTouchHelper. A horizontal swipe
 * paints a red strip with a trash icon behind the moving row. A finished swipe passes the
 * conversation, adapter, row view and position to the deleted-listener, which decides what happens
 * next.
 */
package com.yahoo.presto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.yahoo.presto.adapters.PrestoConversationChooserAdapter;
import com.yahoo.presto.data.PrestoConversation;
import com.yahoo.presto.interfaces.PrestoConversationDeletedListener;
import com.yahoo.presto.interfaces.PrestoConversationSelectedListener;
import com.yahoo.presto.utils.DisplayUtils;

public class PrestoConversationChooserView extends CoordinatorLayout {
    private static final String TAG = PrestoConversationChooserView.class.getSimpleName();
    private static int REQUEST_CODE_MANAGE_ACCOUNTS = 9416;
    private RecyclerView chatListView;
    private PrestoConversationSelectedListener listener;
    private RelativeLayout emptyMessage;
    private TextView emptyWarningBottom;
    /**
     * Static, so every instance shares one Paint; initialize sets it to opaque red, and both the
     * strip and the icon are drawn with it.
     */
    private static final Paint conversationItemPaint = new Paint();

    /**
     * Only calls through to the layout; child lookups happen in initialize, which must run before
     * showEmptyWarning or hideEmptyWarning touch emptyMessage.
     */
    public PrestoConversationChooserView(final Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(final PrestoConversationChooserAdapter adapter, PrestoConversationSelectedListener listener, final PrestoConversationDeletedListener prestoConversationDeletedListener) {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        chatListView = (RecyclerView) findViewById(R.id.chatListView);
        chatListView.setLayoutManager(linearLayoutManager);
        chatListView.setAdapter(adapter);
        conversationItemPaint.setColor(Color.RED);
        conversationItemPaint.setAlpha(255);
        this.listener = listener;
        emptyMessage = (RelativeLayout) findViewById(R.id.emptyWarning);
        emptyWarningBottom = (TextView) findViewById(R.id.emptyWarningBottomText);
        // 0x1F446 is above 0xFFFF, so toChars returns a surrogate pair; it is appended to the
        // existing text, so each extra call to initialize appends it again.
        String upHandEmoji = new String(Character.toChars(0x1F446));
        String bottomText = emptyWarningBottom.getText().toString() + upHandEmoji;
        emptyWarningBottom.setText(bottomText);

        // Drag flags of 0 turn off reordering and only left and right swipes are recognised, so
        // onMove just returns false.
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getAdapterPosition();
                PrestoConversation conversationToBeDeleted = adapter.getConversationByPos(position);
                // Nothing is removed here; the listener gets the adapter and position so it can
                // remove or restore the row.
                prestoConversationDeletedListener.onConversationSwiped(conversationToBeDeleted, adapter, viewHolder.itemView, position);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                Bitmap icon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_trash_white);

                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    View itemView = viewHolder.itemView;
                    // Positive dX means the row moves right: the strip runs from the row's left
                    // edge to x = dX and the icon sits a toPixels(10) margin in from that edge.
                    // Zero or negative dX takes the right-edge branch.
                    if (dX > 0) {
                        c.drawRect((float) itemView.getLeft(), (float) itemView.getTop(), dX,
                                (float) itemView.getBottom(), conversationItemPaint);
                        // The icon is centred vertically: for a row from 100 to 260 with a
                        // 48-pixel icon, its top is 100 + (160 - 48) / 2 = 156.
                        c.drawBitmap(icon,
                                (float) itemView.getLeft() + DisplayUtils.toPixels(getContext(), 10),
                                (float) itemView.getTop() + ((float) itemView.getBottom() - (float) itemView.getTop() - icon.getHeight()) / 2,
                                conversationItemPaint);
                    } else {
                        // A left swipe has negative dX, so with right 1080 and dX -300 the strip
                        // covers 780 to 1080.
                        c.drawRect((float) itemView.getRight() + dX, (float) itemView.getTop(),
                                (float) itemView.getRight(), (float) itemView.getBottom(), conversationItemPaint);
                        c.drawBitmap(icon,
                                (float) itemView.getRight() - icon.getWidth() - DisplayUtils.toPixels(getContext(), 10),
                                (float) itemView.getTop() + ((float) itemView.getBottom() - (float) itemView.getTop() - icon.getHeight()) / 2,
                                conversationItemPaint);
                    }
                }
                // Runs after the background is painted, so the default handling still moves the
                // row by dX; without it the row would not follow the finger.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }


        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(chatListView);

    }

    public void showEmptyWarning() {
        emptyMessage.setVisibility(View.VISIBLE);
    }

    /**
     * GONE also frees the warning's layout space; calling this before initialize throws, because
     * emptyMessage is still null.
     */
    public void hideEmptyWarning() {
        emptyMessage.setVisibility(View.GONE);
    }

}
