/*
 * Builds a VerticalSwipeLayout holding a page 400 pixels high and lays it out on the main looper.
 * The test then feeds it hand-made MotionEvents through dispatchTouchEvent, timed from mTime.
 * After each event, touch runs the looper, and settle steps the clock and computeScroll to let the
 * release animation finish. setUp must run before any touch, since it starts mTime at the clock.
 */
package com.yahoo.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.yahoo.mobile.client.android.fuji.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Dragging the page up past its end reveals the button under it, which then hears a tap.
 */
@RunWith(RobolectricTestRunner.class)
public class VerticalSwipeLayoutTest {

    private VerticalSwipeLayout mSwipe;
    private VerticalSwipeRelativeLayout mPage;
    /**
     * Counts calls to the button listener.
     */
    private int mClicks;
    /**
     * Time of the last event sent; each new event is stamped at least 10 ms later.
     */
    private long mTime;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mSwipe = new VerticalSwipeLayout(activity, Robolectric.buildAttributeSet().build());
        mPage = new VerticalSwipeRelativeLayout(activity);
        mPage.addView(new WebView(activity), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
        // Takes the touches on the page, as the WebView does on a device (Robolectric's WebView
        // gets no size and takes none), so the layout sees them through onInterceptTouchEvent.
        View touchable = new View(activity);
        touchable.setClickable(true);
        mPage.addView(touchable, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
        mSwipe.addView(mPage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
        activity.setContentView(mSwipe, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
        // Runs the pending layout pass, so the views have their sizes before the drag.
        shadowOf(Looper.getMainLooper()).idle();
        mSwipe.setButtonText("Next story");
        mSwipe.setButtonClickListener(new VerticalSwipeLayout.IButtonClickListener() {
            @Override
            public void onClick() {
                mClicks++;
            }
        });
        mTime = SystemClock.uptimeMillis();
    }

    @Test
    public void dragUpRevealsTheButtonWhichHearsATap() {
        assertEquals("Next story", ((TextView) mSwipe.findViewById(R.id.bottom_button_text)).getText().toString());
        // The view whose visibility and height are checked sits two levels above the button's text
        // view.
        View button = (View) mSwipe.findViewById(R.id.bottom_button_text).getParent().getParent();
        assertEquals(View.GONE, button.getVisibility());

        // Down at y 300, then moves 10 pixels apart up to y 240: a drag of 60 pixels up.
        touch(MotionEvent.ACTION_DOWN, 100, 300);
        for (int y = 290; y >= 240; y -= 10) {
            touch(MotionEvent.ACTION_MOVE, 100, y);
        }
        // The button shows while the finger is still down.
        assertEquals(View.VISIBLE, button.getVisibility());
        touch(MotionEvent.ACTION_UP, 100, 240);
        // After the release the layout animates to rest, which settle lets finish.
        settle();
        int buttonHeight = button.getHeight();
        assertEquals(56, buttonHeight);
        // The page's top has moved up by exactly the button's height: with 56 it is at -56.
        assertEquals(-buttonHeight, mPage.getTop());

        // Taps at y 372, the middle of the band from 344 to 400 that the page uncovered.
        touch(MotionEvent.ACTION_DOWN, 100, 400 - buttonHeight / 2);
        touch(MotionEvent.ACTION_UP, 100, 400 - buttonHeight / 2);
        assertEquals(1, mClicks);
    }

    private void touch(int action, float x, float y) {
        // 10 ms after the last event, and never before the clock (settling moves it on).
        mTime = Math.max(mTime + 10, SystemClock.uptimeMillis());
        MotionEvent event = MotionEvent.obtain(mTime, mTime, action, x, y, 0);
        mSwipe.dispatchTouchEvent(event);
        event.recycle();
        // Runs any work the event posted, such as the click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void settle() {
        // Each step advances the clock 16 ms and calls computeScroll so the scroller's position is
        // applied; 100 steps cover 1600 ms.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            mSwipe.computeScroll();
        }
    }
}
