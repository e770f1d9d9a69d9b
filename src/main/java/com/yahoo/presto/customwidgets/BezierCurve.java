/*
 * Draws a white filled shape whose top edge is two joined cubic curves that rise from left to
 * right, with everything below that edge filled.
 */
package com.yahoo.presto.customwidgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class BezierCurve extends View {

    private final float CURVED_RATIO = 0.333333f;
    private final int OFFSCREEN_PADDING = 50;
    private final int SECTIONS = 10;

    private Path mPath;
    private Paint mPaint;

    public BezierCurve(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPath = new Path();
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float height = getMeasuredHeight();
        float curvedVerticalOffset = getMeasuredWidth() * CURVED_RATIO;

        // The path starts 50 pixels left of the view and ends 100 pixels past its right edge, so
        // both ends of the curve fall outside the visible area.
        float right = getMeasuredWidth() + OFFSCREEN_PADDING * 2;

        float paddingTop = curvedVerticalOffset;
        // Example: a 300-pixel-wide view gives right 400, sections of 40, a start height of 100
        // and control heights of 50, so the first curve ends at (160, 50).
        float sectionWidth = right / SECTIONS;
        float curve1CP1x = sectionWidth;
        float curve1CP1y = paddingTop / 2;
        float curve1CP2x = sectionWidth * 4;
        float curve1CP2y = curve1CP1y;
        float curve2CP1x = sectionWidth * 9;
        float curve2CP1y = curve1CP2y;

        // mPath is rebuilt from scratch on each draw.
        mPath.reset();
        mPath.moveTo(-OFFSCREEN_PADDING, paddingTop);
        mPath.cubicTo(-OFFSCREEN_PADDING, paddingTop, curve1CP1x, curve1CP1y, curve1CP2x, curve1CP2y);
        // The second curve ends on the top edge at right, so the fill is tallest there.
        mPath.cubicTo(curve2CP1x, curve2CP1y, right, 0, right, 0);
        mPath.lineTo(right, height);
        mPath.lineTo(-OFFSCREEN_PADDING, getMeasuredHeight());
        mPath.lineTo(-OFFSCREEN_PADDING, height / 2);
        mPath.close();

        canvas.drawPath(mPath, mPaint);
    }
}
