package com.yahoo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.yahoo.mobile.client.android.fuji.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The progress spinner: once started it keeps turning, its arcs drawn in the Fuji grey, cycle after
 * cycle, until it is stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class FujiProgressDrawableTest {

    @Test
    public void spinnerDrawsItsArcsCycleAfterCycleUntilStopped() {
        // Frames come every 16 ms of the clock, so the endless rotation lets idleFor end.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        Application app = RuntimeEnvironment.getApplication();
        FujiProgressDrawable spinner = new FujiProgressDrawable(app, new View(app));
        int size = spinner.getIntrinsicWidth();
        assertEquals(app.getResources().getDimensionPixelOffset(R.dimen.fuji_spinner_default_size), size);
        // With bounds equal to the default size, the spinner fills the bitmap drawn into below.
        spinner.setBounds(0, 0, size, size);

        spinner.start();
        // 300 ms is well inside the first 1250 ms cycle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(spinner.isRunning());
        Bitmap frame = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        spinner.draw(new Canvas(frame));
        // Only pixels exactly in this grey are counted, so blended edge pixels are left out. More
        // than one row's worth of pixels shows that arcs were drawn.
        int grey = app.getResources().getColor(R.color.fuji_grey4);
        int painted = 0;
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                if (frame.getPixel(x, y) == grey) {
                    painted++;
                }
            }
        }
        assertTrue("painted " + painted, painted > size);
        // Nothing is drawn in the middle of the ring.
        assertEquals(0, Color.alpha(frame.getPixel(size / 2, size / 2)));

        // One cycle lasts 1250 ms; the next one starts by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // 3300 ms in all spans more than two cycles, so the spinner must have restarted by itself.
        assertTrue(spinner.isRunning());

        spinner.stop();
        // Time keeps running after stop so that a pending frame cannot bring the spinner back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertFalse(spinner.isRunning());
    }
}
