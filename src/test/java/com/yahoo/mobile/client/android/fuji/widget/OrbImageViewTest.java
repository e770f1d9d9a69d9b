package com.yahoo.mobile.client.android.fuji.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The round avatar: once the view is laid out, its picture is cropped to cover the view's square
 * and cut to a circle.
 */
@RunWith(RobolectricTestRunner.class)
public class OrbImageViewTest {

    @Test
    public void avatarIsCroppedIntoACircleTheSizeOfTheView() {
        OrbImageView view = new OrbImageView(RuntimeEnvironment.getApplication());
        // The view is laid out first, because the picture is cropped to the view's size when it is
        // set.
        view.layout(0, 0, 80, 80);

        // A tall avatar: red on top, blue in the middle, green at the bottom.
        Bitmap avatar = Bitmap.createBitmap(40, 120, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(avatar);
        canvas.drawColor(Color.BLUE);
        // Only the top 20 of the 120 rows are painted red; the rest stay blue.
        canvas.clipRect(0, 0, 40, 20);
        canvas.drawColor(Color.RED);
        // The picture is scaled by 2 to cover a width of 80, which makes it 240 tall. The kept
        // middle rows 80 to 160 are original rows 40 to 80, so no red remains.
        view.setImageBitmap(avatar);

        Bitmap orb = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(80, orb.getWidth());
        assertEquals(80, orb.getHeight());
        assertEquals(Color.BLUE, orb.getPixel(40, 40));
        assertEquals(Color.BLUE, orb.getPixel(40, 5));
        // (2, 40) is 38 px from the centre, inside the radius of 40.
        assertEquals(Color.BLUE, orb.getPixel(2, 40));
        // The corners lie outside the circle and are transparent. For example, (3, 3) is about 52
        // px from the centre.
        assertEquals(0, Color.alpha(orb.getPixel(3, 3)));
        assertEquals(0, Color.alpha(orb.getPixel(77, 77)));
    }
}
