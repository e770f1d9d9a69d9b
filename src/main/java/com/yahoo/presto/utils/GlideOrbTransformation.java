/*
 * Glide bitmap transformation that draws the loaded image into an orb bitmap through the ymagine
 * BitmapFactory: copy the input, create the orb, render the tile, then the grid.
 */
package com.yahoo.presto.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.yahoo.mobile.client.android.ymagine.BitmapFactory;

public class GlideOrbTransformation extends BitmapTransformation {

    public GlideOrbTransformation(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap mOrbBitmap = null;
        if (toTransform != null && !toTransform.isRecycled()) {
            // Rendering reads from a mutable ARGB_8888 copy rather than from toTransform itself.
            Bitmap inputBitmap = toTransform.copy(Bitmap.Config.ARGB_8888, true);

            // The smaller output dimension bounds the orb, e.g. 200x150 gives 150.
            final int size = Math.min(outWidth, outHeight);
            final int stroke = 1;
            mOrbBitmap = BitmapFactory.orbCreate(null, size);

            final int strokeColor = 0;
            BitmapFactory.orbRenderTile(mOrbBitmap, stroke, strokeColor, inputBitmap);
            BitmapFactory.orbRenderGrid(mOrbBitmap, stroke, strokeColor);
        }
        // Null when the input was null or already recycled.
        return mOrbBitmap;
    }

    @Override
    public String getId() {
        return "com.yahoo.presto.utils.GlideOrbTransformation";
    }
}
