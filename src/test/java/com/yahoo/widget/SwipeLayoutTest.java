/*
 * Drives a SwipeLayout inside a real activity with synthetic touch events, then checks where its
 * row and button views end up and which listener callbacks fired. setUp builds the layout from
 * attributes, adds a 100-pixel-high text view as the row, attaches both to the activity and
 * installs a listener that records each callback as a string. touch sends one event and then runs
 * the main looper. settle advances frames until the drag helper is idle. mTime is shared by every
 * touch call, so event times keep increasing through a gesture.
 */
package com.yahoo.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.FrameLayout;

import com.yahoo.mobile.client.android.fuji.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Swiping a row: a short drag right opens it to its left button, which a tap then triggers; the
 * row tells its listener each step.
 */
@RunWith(RobolectricTestRunner.class)
public class SwipeLayoutTest {

    /**
     * Callbacks in the order they fired; tests compare the whole list, so both order and count
     * matter.
     */
    private final List<String> mHeard = new ArrayList<String>();
    private SwipeLayout mSwipe;
    private View mRow;
    /**
     * Time of the last dispatched event, seeded from the uptime clock in setUp.
     */
    private long mTime;

    @Before
    public void setUp() {
        // setup() takes the activity through its lifecycle, so the content view set below is
        // attached and can be laid out.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The first test reads "Archive" back from the left button's text, so these attributes
        // must reach the inflated buttons.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.left_buttonText, "Archive")
                .addAttribute(R.attr.right_buttonText, "Delete")
                .build();
        mSwipe = new SwipeLayout(activity, attrs);
        mRow = new TextView(activity);
        // The fixed 100-pixel height puts every touch at y = 50 in the vertical middle of the row.
        mSwipe.addView(mRow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        FrameLayout root = new FrameLayout(activity);
        root.addView(mSwipe, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        activity.setContentView(root);
        // Runs the pending layout pass, so the layout has a size before the first touch arrives.
        shadowOf(Looper.getMainLooper()).idle();
        mSwipe.setSwipeListener(new SwipeLayout.ISwipeListener() {
            @Override
            public void onItemClick(float x, float y) {
                mHeard.add("click");
            }

            @Override
            public void onItemLongClick() {
                mHeard.add("long click");
            }

            @Override
            public void onRightActionTriggered() {
                mHeard.add("right action");
            }

            @Override
            public void onLeftActionTriggered() {
                mHeard.add("left action");
            }

            @Override
            public SwipeLayout getHalfOpenSwipe() {
                // Only returns null; it adds nothing to mHeard.
                return null;
            }

            @Override
            public void onSwipeStarted() {
                mHeard.add("started");
            }

            @Override
            public void onSwipeEnded() {
                mHeard.add("ended");
            }

            @Override
            public void onSwipeHalfOpened(SwipeLayout me) {
                // A null argument is recorded as "closed", so the list shows which of the two
                // cases fired.
                mHeard.add(me == null ? "closed" : "half open");
            }
        });
        mTime = SystemClock.uptimeMillis();
    }

    @Test
    public void shortDragOpensToTheLeftButtonWhichATapTriggers() {
        TextView leftText = (TextView) mSwipe.findViewById(R.id.left_button_text);
        assertEquals("Archive", leftText.getText().toString());

        // 100 pixels right in steps of 10 every 10 ms: a drag, not a fling.
        touch(MotionEvent.ACTION_DOWN, 100, 50);
        // Ten moves, from 110 to 200, follow the down at 100; the up at 200 lifts where the last
        // move ended.
        for (int x = 110; x <= 200; x += 10) {
            touch(MotionEvent.ACTION_MOVE, x, 50);
        }
        touch(MotionEvent.ACTION_UP, 200, 50);
        // The row is only measured after the slide finishes, because it is still moving when the
        // finger lifts.
        settle();
        int buttonWidth = mSwipe.findViewById(R.id.left_button).getWidth();
        assertEquals(88, buttonWidth);
        assertEquals(Arrays.asList("started", "ended", "half open"), mHeard);
        // The row stops with its left edge at the button's width, so exactly that button is
        // exposed.
        assertEquals(buttonWidth, mRow.getLeft());

        mHeard.clear();
        // x = 44 falls inside the exposed button, which spans 0 to 88 once the row sits at 88.
        touch(MotionEvent.ACTION_DOWN, buttonWidth / 2, 50);
        touch(MotionEvent.ACTION_UP, buttonWidth / 2, 50);
        settle();
        assertEquals(Arrays.asList("left action"), mHeard);
        // Triggering the action slides the row all the way across, so its left edge reaches the
        // layout's width.
        assertEquals(mSwipe.getWidth(), mRow.getLeft());
    }

    @Test
    public void theButtonsStayBesideTheRowThroughALayoutPass() {
        // The first move shows the buttons; the frame after it lays them out.
        touch(MotionEvent.ACTION_DOWN, 100, 50);
        touch(MotionEvent.ACTION_MOVE, 101, 50);
        // Child 0 is the buttons view; the row was added after it.
        View buttons = mSwipe.getChildAt(0);
        assertEquals(View.VISIBLE, buttons.getVisibility());
        int wrapperWidth = mSwipe.findViewById(R.id.left_button_wrapper).getWidth();
        // The buttons extend one wrapper width past each side of the row: for a row at 0..W they
        // span -wrapperWidth..W+wrapperWidth.
        assertEquals(mRow.getLeft() - wrapperWidth, buttons.getLeft());
        assertEquals(mRow.getRight() + wrapperWidth, buttons.getRight());
    }

    private void touch(int action, float x, float y) {
        // 10 ms after the last event, and never before the clock (settling moves it on).
        mTime = Math.max(mTime + 10, SystemClock.uptimeMillis());
        // Down time and event time are both mTime, with meta state 0.
        MotionEvent event = MotionEvent.obtain(mTime, mTime, action, x, y, 0);
        mSwipe.dispatchTouchEvent(event);
        event.recycle();
        // A frame between events, as on a device: the buttons shown on the first move get laid out.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the slide to its end, frame by frame. */
    private void settle() {
        // The 100-frame cap, about 1600 ms of simulated time, bounds the loop if the slide never
        // stops.
        for (int i = 0; i < 100 && mSwipe.getState() == ViewDragHelper.STATE_SETTLING; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Each frame, computeScroll advances the slide that the idled time allows.
            mSwipe.computeScroll();
        }
        // Fails here if the slide is still running after the cap.
        assertEquals(ViewDragHelper.STATE_IDLE, mSwipe.getState());
    }
}
