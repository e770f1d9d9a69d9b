package com.yahoo.mobile.client.android.ymagine;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;

/**
 * The image calls the code makes on the native image library, which can't be loaded here, done in
 * Java on android.graphics: a blur, and the "orb", a round picture made of one to four tiles
 * (avatars) that a grid keeps apart.
 *
 * The tiles of an orb, by count: 1 fills the circle; 2 are the left and right halves; 3 are the
 * left half, then the right top and right bottom quarters; 4 are the quarters, left to right and
 * top to bottom.
 */
public final class BitmapFactory {

    private static final int MAX_TILES = 4;

    /** Box blur passes; three of them come close to a gaussian blur. */
    private static final int BLUR_PASSES = 3;

    private BitmapFactory() {
        // no instances
    }

    /**
     * A blurred copy of bitmap, each pixel averaged with those up to radius pixels away; the
     * bitmap itself is left as it is. Null for a null or recycled bitmap.
     */
    public static Bitmap blur(Bitmap bitmap, int radius) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();
        // Blurring needs two arrays of w * h ints; a 1000 x 1000 bitmap takes 4 MB each.
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // A radius of 0 or less skips the passes and returns an unblurred copy.
        if (radius > 0) {
            int[] rows = new int[w * h];
            for (int pass = 0; pass < BLUR_PASSES; pass++) {
                // The horizontal pass goes from pixels into rows (h lines of w, step 1), then the
                // vertical pass goes back into pixels (w lines of h, step w), so the result always
                // ends in pixels.
                boxBlur(pixels, rows, h, w, 1, w, radius);
                boxBlur(rows, pixels, w, h, w, 1, radius);
            }
        }
        // Always ARGB_8888, whatever the source bitmap's config.
        Bitmap blurred = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, w, 0, 0, w, h);
        return blurred;
    }

    /**
     * Averages each of the lines (of length pixels, step apart, lines lineStep apart) over a
     * sliding window of 2 * radius + 1 pixels, the edge pixels repeated past the ends.
     */
    private static void boxBlur(int[] in, int[] out, int lines, int length, int step, int lineStep, int radius) {
        // For example, radius 2 averages over 5 pixels.
        final int span = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            final int start = line * lineStep;
            // Primes the window for pixel 0 with positions -radius to radius; those before 0
            // repeat the first pixel. Each sum is at most 255 * span, well within int.
            int a = 0, r = 0, g = 0, b = 0;
            for (int k = -radius; k <= radius; k++) {
                int p = in[start + clamp(k, length) * step];
                // The unsigned shift keeps alpha positive; >> would make an alpha of 128 or more
                // negative.
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                // Writes the window centred on i before sliding it. Integer division truncates, so
                // each pass can lose up to one step per channel.
                out[start + i * step] = (a / span) << 24 | (r / span) << 16 | (g / span) << 8 | (b / span);
                // Drops the pixel at i - radius and adds the one at i + radius + 1, giving the
                // window for i + 1.
                int leaving = in[start + clamp(i - radius, length) * step];
                int entering = in[start + clamp(i + radius + 1, length) * step];
                a += (entering >>> 24) - (leaving >>> 24);
                r += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                b += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }

    private static int clamp(int index, int length) {
        // Repeats the edge pixel: -3 maps to 0 and length + 2 maps to length - 1.
        return index < 0 ? 0 : (index >= length ? length - 1 : index);
    }

    /**
     * An empty (transparent) size x size orb to render tiles into: reuse, cleared, when it is a
     * mutable bitmap of that size, else a new one. Null when size is not positive.
     */
    public static Bitmap orbCreate(Bitmap reuse, int size) {
        if (size <= 0) {
            return null;
        }
        // A reused bitmap must be mutable to be drawn into, and exactly size x size so the tile
        // places match.
        if (reuse != null && !reuse.isRecycled() && reuse.isMutable()
                && reuse.getWidth() == size && reuse.getHeight() == size) {
            // Cleared to transparent so the tiles of the previous orb don't show through.
            reuse.eraseColor(0);
            return reuse;
        }
        return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    }

    /**
     * Draws tile into place tileId (0 based) of an orb of ntiles tiles: scaled to cover that place,
     * centred, and cut to the orb's circle. Does nothing for a missing bitmap or a place outside
     * the orb.
     */
    public static void orbRenderTile(Bitmap orb, int ntiles, int tileId, Bitmap tile) {
        if (orb == null || tile == null || tile.isRecycled() || ntiles < 1 || ntiles > MAX_TILES
                || tileId < 0 || tileId >= ntiles) {
            return;
        }
        // A non-square orb uses its smaller side, and the circle sits in the top-left size x size
        // square.
        final int size = Math.min(orb.getWidth(), orb.getHeight());
        Rect place = tilePlace(size, ntiles, tileId);

        // The larger ratio makes the tile cover the whole place. For example, a 100x50 tile in a
        // 60x120 place scales by max(0.6, 2.4) = 2.4 to 240x120, and the excess is cropped.
        float scale = Math.max((float) place.width() / tile.getWidth(), (float) place.height() / tile.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // Splits the overflow evenly on both sides: (60 - 240) / 2 = -90 shifts that tile 90
        // pixels left.
        matrix.postTranslate(place.left + (place.width() - tile.getWidth() * scale) / 2f,
                place.top + (place.height() - tile.getHeight() * scale) / 2f);
        BitmapShader shader = new BitmapShader(tile, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setShader(shader);

        Canvas canvas = new Canvas(orb);
        // The clip keeps this tile inside its place, and drawing the full circle with the shader
        // gives the round outer edge.
        canvas.clipRect(place);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
    }

    /**
     * Clears lines lineWidth pixels wide along the borders between the ntiles tiles of the orb, so
     * the tiles stand apart. Nothing to do for one tile or a width of 0.
     */
    public static void orbRenderGrid(Bitmap orb, int ntiles, int lineWidth) {
        if (orb == null || ntiles < 2 || ntiles > MAX_TILES || lineWidth <= 0) {
            return;
        }
        final int size = Math.min(orb.getWidth(), orb.getHeight());
        // The line is centred on half, so an odd width splits across pixels: width 3 at size 100
        // clears 48.5 to 51.5.
        final int half = size / 2;
        final float low = half - lineWidth / 2f;
        final float high = low + lineWidth;
        Paint clear = new Paint();
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        Canvas canvas = new Canvas(orb);
        // The vertical line always parts left from right. Three tiles add a horizontal line on the
        // right half only; four add one across the full width.
        canvas.drawRect(low, 0, high, size, clear);
        if (ntiles == 3) {
            canvas.drawRect(half, low, size, high, clear);
        } else if (ntiles == 4) {
            canvas.drawRect(0, low, size, high, clear);
        }
    }

    /** Where tile tileId of an orb of ntiles tiles goes in a size x size orb. */
    private static Rect tilePlace(int size, int ntiles, int tileId) {
        // For an odd size the right and bottom places are one pixel larger: size 101 gives 0..50
        // and 50..101.
        final int half = size / 2;
        switch (ntiles) {
            case 1:
                return new Rect(0, 0, size, size);
            case 2:
                return tileId == 0 ? new Rect(0, 0, half, size) : new Rect(half, 0, size, size);
            case 3:
                if (tileId == 0) {
                    return new Rect(0, 0, half, size);
                }
                return tileId == 1 ? new Rect(half, 0, size, half) : new Rect(half, half, size, size);
            // Handles 4 tiles; orbRenderTile passes only counts 1 to 4. Even ids go on the left,
            // and ids 0 and 1 go on the top.
            default:
                int left = tileId % 2 == 0 ? 0 : half;
                int top = tileId < 2 ? 0 : half;
                return new Rect(left, top, left == 0 ? half : size, top == 0 ? half : size);
        }
    }
}
