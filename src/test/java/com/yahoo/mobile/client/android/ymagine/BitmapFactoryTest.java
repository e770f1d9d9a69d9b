package com.yahoo.mobile.client.android.ymagine;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The orb with two to four avatars: each in its own part of the circle, the grid clear between
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class BitmapFactoryTest {

    /**
     * Avatar i is painted COLORS[i], so a pixel's colour shows which avatar landed in which part.
     * Four colours cover the largest count.
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};

    @Test
    public void eachAvatarFillsItsPartOfTheOrb() {
        // Where a point well inside each part lies, by count of avatars: {x, y} per avatar.
        int[][][] inside = {
                {{30, 50}, {70, 50}},
                {{30, 50}, {70, 30}, {70, 70}},
                {{30, 30}, {70, 30}, {30, 70}, {70, 70}},
        };
        for (int count = 2; count <= 4; count++) {
            // Each count gets a fresh 100-pixel orb, so no tiles or grid from a smaller count
            // remain. Every probe point below assumes a width of 100.
            Bitmap orb = BitmapFactory.orbCreate(null, 100);
            for (int i = 0; i < count; i++) {
                Bitmap avatar = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
                avatar.eraseColor(COLORS[i]);
                BitmapFactory.orbRenderTile(orb, count, i, avatar);
            }
            // The grid is drawn after every tile, which is the state the clear-line checks below
            // expect.
            BitmapFactory.orbRenderGrid(orb, count, 4);

            for (int i = 0; i < count; i++) {
                // The table of points starts at two avatars, so count 2 reads row 0.
                int[] point = inside[count - 2][i];
                assertEquals(count + " avatars, avatar " + i, COLORS[i], orb.getPixel(point[0], point[1]));
            }
            // The grid: down the middle, and across the right half for three, across all for four.
            assertEquals(0, Color.alpha(orb.getPixel(50, 20)));
            // (80, 50) lies on the horizontal line of the right half. With two avatars it falls
            // inside the right avatar and keeps its alpha.
            assertEquals(count >= 3, Color.alpha(orb.getPixel(80, 50)) == 0);
            assertEquals(count == 4, Color.alpha(orb.getPixel(20, 50)) == 0);
            // Outside the circle.
            assertEquals(0, Color.alpha(orb.getPixel(95, 5)));
        }
    }
}
