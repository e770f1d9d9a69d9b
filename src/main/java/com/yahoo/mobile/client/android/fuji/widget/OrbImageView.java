package com.yahoo.mobile.client.android.fuji.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.yahoo.mobile.client.android.ymagine.BitmapFactory;

/**
 * A Custom ImageView which uses Ymagine to make the Orb Treatment.
 *
 * If the Drawable is a BitmapDrawable then the bitmap in the BitmapDrawable is used.
 * If the Drawable is not a BitmapDrawable then a bitmap backed Drawable is created.
 *
 * Warning: Note that this will use 2 times the normal memory usage due to the new bitmaps (although, for a small
 * 80 x 80 avatar this will be less than 50 KB.)
 */
public class OrbImageView extends ImageView {
    /**
     * Shows its image clipped into the Ymagine orb shape, sized to the view's smaller side.
     */
    public OrbImageView(Context context) {
        super(context);
    }

    public OrbImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OrbImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressWarnings({"MethodDoesntCallSuperMethod", "UnsuppressedReturnValueOfMethodWithNoSideEffects"})
    @Override
    public boolean isOpaque() {
        // The orb leaves transparent corners, so the view must never claim to be opaque.
        return false;
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap mOrbBitmap;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only a square view of nonzero size gets the orb; for example 80x80 does, 80x60 does not.
        if(w == h && w != 0) {
            Drawable drawable = getDrawable();
            if (drawable != null) {
                // The current drawable is set again so the orb matches the new size.
                setImageDrawable(drawable);
            }
        }
    }

    @Override
    public void setImageResource(int resId) {
        // The super call runs first, then the drawable is loaded again and sent through
        // setImageDrawable so the orb is applied.
        super.setImageResource(resId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setImageDrawable(getContext().getDrawable(resId));
        } else {
            //noinspection deprecation
            setImageDrawable(getResources().getDrawable(resId));
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // If the bitmap is recycled, mOrbBitmap keeps its earlier value, so an older orb
        // may be shown.
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            super.setImageBitmap(bitmap);
            return;
        }
        setOrbBitmap(bitmap);
        super.setImageBitmap(mOrbBitmap);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Before layout the width and height are 0, so the drawable is set as it is, with no orb.
        boolean isReadyToCreatePaint = drawable != null && getHeight() > 0 && getWidth() > 0;

        if(isReadyToCreatePaint) {
            Bitmap bitmap;
            if (drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable)drawable).getBitmap();
            } else {
                // Get the bitmap from the drawable
                bitmap = makePaintFromDrawable(drawable);
            }
            if (bitmap != null) {
                setOrbBitmap(bitmap);
                // The new drawable wraps mOrbBitmap, which is stale if setOrbBitmap skipped the work.
                drawable = new BitmapDrawable(getResources(), mOrbBitmap);
            }
        }
        super.setImageDrawable(drawable);
    }

    private Bitmap makePaintFromDrawable(Drawable drawable) {
        // Intrinsic sizes are -1 for drawables without one; clamping to 0 sends those to the null
        // branch.
        final int w = Math.max(drawable.getIntrinsicWidth(), 0),
                h = Math.max(drawable.getIntrinsicHeight(), 0);
        Bitmap bitmap;
        if (w == 0 || h == 0) {
            bitmap = null;
        } else {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            drawable.setBounds(0, 0, c.getWidth(), c.getHeight());
            drawable.draw(c);
        }
        return bitmap;
    }

    private void setOrbBitmap(Bitmap bitmap) {
        if(bitmap != null && !bitmap.isRecycled()) {
            // The orb is square, with a side equal to the view's shorter dimension.
            int size = Math.min(getWidth(), getHeight());
            // Allocates a new bitmap on every call; per the class note this roughly doubles memory
            // use.
            mOrbBitmap = BitmapFactory.orbCreate(null, size);
            BitmapFactory.orbRenderTile(mOrbBitmap, 1, 0, bitmap);
            BitmapFactory.orbRenderGrid(mOrbBitmap, 1, 0);

        }
    }
}
