/*
 * Draws one page indicator dot: a bordered circle, filled white when selected and hollow
 * otherwise. onMeasure picks radius and border width from two fixed sets by screen density and
 * sizes the view from the outer radius. onDraw centres a circle of the inner radius and strokes it
 * with the current border width and colour. setSelected stores the state and requests a redraw.
 */
package com.yahoo.presto.customwidgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.yahoo.presto.R;

public class ViewPagerIndicator extends View {

    private final int HIGH_DENSITY_RADIUS = 14;
    private final int HIGH_DENSITY_INNER_RADIUS = 14;
    private final int HIGH_DENSITY_BORDER_WIDTH = 6;

    private final int NORMAL_DENSITY_RADIUS = 14;
    private final int NORMAL_DENSITY_INNER_RADIUS = 8;
    private final int NORMAL_DENSITY_BORDER_WIDTH = 4;

    private Path mPath;
    private Paint mPaintFill;
    private Paint mPaintBorder;
    private boolean isSelected = false;
    /**
     * These starting values, and any set through the setters below, are replaced in every
     * onMeasure by the constants for the device's density.
     */
    private float mOuterRadius = HIGH_DENSITY_RADIUS;
    private float mInnerRadius = NORMAL_DENSITY_INNER_RADIUS;
    private float mBorderWidth = NORMAL_DENSITY_BORDER_WIDTH;

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPath = new Path();
        mPaintBorder = new Paint();
        mPaintBorder.setAntiAlias(true);
        mPaintBorder.setStrokeWidth(mBorderWidth);
        mPaintBorder.setStyle(Paint.Style.STROKE);
        mPaintBorder.setColor(ContextCompat.getColor(context, R.color.presto_blue));

        mPaintFill = new Paint();
        mPaintFill.setAntiAlias(true);
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(Color.WHITE);
    }

    public void setIndicatorOuterRadius(float radius) {
        mOuterRadius = radius;
    }

    public void setIndicatorInnerRadius(float radius) {
        mInnerRadius = radius;
    }

    public void setIndicatorBorderWidth(float width) {
        mBorderWidth = width;
    }

    public void setBorderColor(int borderColor) {
        mPaintBorder.setColor(borderColor);
    }

    @Override
    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Densities above 2 use the high set, which has a larger inner circle (14 against 8) and a
        // wider border (6 against 4); the outer radius is 14 in both.
        if (metrics.density > 2) {
            mOuterRadius = HIGH_DENSITY_RADIUS;
            mInnerRadius = HIGH_DENSITY_INNER_RADIUS;
            mBorderWidth = HIGH_DENSITY_BORDER_WIDTH;
        } else {
            mOuterRadius = NORMAL_DENSITY_RADIUS;
            mInnerRadius = NORMAL_DENSITY_INNER_RADIUS;
            mBorderWidth = NORMAL_DENSITY_BORDER_WIDTH;
        }

        // The outer radius is scaled by horizontal dpi over 160 and used for both sides, ignoring
        // the measure specs: 14 at 480 xdpi gives a 42-pixel square.
        int size = Math.round(mOuterRadius * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int x = getWidth();
        int y = getHeight();

        mPath.reset();
        if (isSelected) {
            // Stroke width is applied at draw time so that a changed mBorderWidth takes effect.
            // The stroke straddles the circle, reaching half its width beyond the inner radius.
            mPaintBorder.setStrokeWidth(mBorderWidth);
            // mPath is reset at the start of each draw. The fill path and the border
            // path are the same circle, added twice.
            mPath.addCircle(x / 2, y / 2, mInnerRadius, Path.Direction.CW);
            canvas.drawPath(mPath, mPaintFill);

            mPath.addCircle(x / 2, y / 2, mInnerRadius, Path.Direction.CW);
            canvas.drawPath(mPath, mPaintBorder);
        } else {
            mPaintBorder.setStrokeWidth(mBorderWidth);
            mPath.addCircle(x / 2, y / 2, mInnerRadius, Path.Direction.CW);
            canvas.drawPath(mPath, mPaintBorder);
        }
    }
}
