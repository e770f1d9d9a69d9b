/*
 * A Glide Transformation that paints the source through a clamped shader onto a same-sized
 * ARGB_8888 bitmap as a rounded rectangle inset by a margin. For TOP, a plain rectangle painted
 * over the bottom band restores square bottom corners. The pool taken from Glide at construction
 * supplies the result bitmap and also backs the returned resource. getId includes the radius,
 * margin and corner type, so differently configured instances cache separately.
 */
package com.yahoo.presto.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

/**
 * Rounds the corners of the image, all four or the top two, inside a margin.
 */
public class GlideRoundedCornerTransform implements Transformation<Bitmap> {

    public enum CornerType {
        ALL, TOP
    }

    private final BitmapPool mBitmapPool;
    private final int mRadius;
    private final int mMargin;
    private final CornerType mCornerType;

    public GlideRoundedCornerTransform(Context context, int radius, int margin, CornerType cornerType) {
        mBitmapPool = Glide.get(context).getBitmapPool();
        mRadius = radius;
        mMargin = margin;
        mCornerType = cornerType;
    }

    @Override
    public Resource<Bitmap> transform(Resource<Bitmap> resource, int outWidth, int outHeight) {
        Bitmap source = resource.get();
        int width = source.getWidth();
        int height = source.getHeight();

        // The result keeps the source's size; outWidth and outHeight are not used.
        Bitmap result = mBitmapPool.get(width, height, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader maps each source pixel to the same coordinates, so the margin is left
        // unpainted and the image is clipped, not scaled.
        paint.setShader(new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));

        // Example: for a 100x80 source with margin 4, the rectangle runs from (4,4) to (96,76).
        float right = width - mMargin;
        float bottom = height - mMargin;
        canvas.drawRoundRect(new RectF(mMargin, mMargin, right, bottom), mRadius, mRadius, paint);
        if (mCornerType == CornerType.TOP) {
            // square off the bottom corners again
            canvas.drawRect(new RectF(mMargin, Math.max(mMargin, bottom - mRadius), right, bottom), paint);
        }
        // Wraps the result with the pool so that Glide can return the bitmap to the pool when the
        // resource is released.
        return BitmapResource.obtain(result, mBitmapPool);
    }

    @Override
    public String getId() {
        return "com.yahoo.presto.utils.GlideRoundedCornerTransform(radius=" + mRadius + ", margin=" + mMargin
                + ", cornerType=" + mCornerType + ")";
    }
}
