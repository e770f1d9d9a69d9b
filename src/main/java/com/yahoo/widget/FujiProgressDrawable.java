/*
 * Draws an indeterminate spinner of two round-capped arcs that value animators move by writing
 * into shared fields, which draw() reads each frame. One animator set first shrinks the sweep from
 * 160 to 1 degrees while pushing the start angle 160 degrees forward, then grows the sweep back.
 * It restarts itself through the main-thread handler until stop() is called. A separate linear
 * animator spins the whole pair once every 3.5 seconds. start() and stop() post their work to the
 * main looper, so animator changes happen on that thread.
 */
package com.yahoo.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.yahoo.mobile.client.android.fuji.R;

/**
 * This class provides the rotating arc progress indicator for the Fuji Progress Spinner. It is a drawable object
 * driven by value animators.
 * 
 */
public class FujiProgressDrawable extends Drawable implements Animatable {
    private Paint mPaint;

    /**
     * Loops from 0 to 360 degrees linearly without end; its value is added to both arcs' angles in
     * draw().
     */
    private ValueAnimator mBaseRotationAnimator;

    private int mStrokeMinWidth;
    private int mStrokeMaxWidth;

    /**
     * Current arc length in degrees, shared by both arcs and written by the shrink and grow
     * animators or by setInitialSweep.
     */
    private float mSweep;
    /**
     * Forward shift of both arc starts during the shrink phase; it is folded into the starting
     * angles and reset to 0 at each cycle end.
     */
    private float mAngleOffset;

    private float mBaseRotation = 0f;

    private AnimatorSet mArcSet;

    /**
     * Both starting angles always advance by the same amount, so the two arcs stay 180 degrees
     * apart.
     */
    private float mArcOneStartingAngle = -180f;
    private float mArcTwoStartingAngle = 0f;

    /**
     * Set by stop() so that the set's end listener stops re-posting the restart.
     */
    private boolean mIsCanceled;

    Resources mResources;
    View mParent;

    private RectF mBounds = new RectF();

    private Handler mHandler = new Handler(Looper.getMainLooper());
    private static final Interpolator sArcInterpolator = new AccelerateDecelerateInterpolator();
    private static final Interpolator sLinearInterpolator = new LinearInterpolator();

    /**
     * Posted from the end listener to begin the next shrink-and-grow cycle.
     */
    private Runnable restartRunnable = new Runnable() {

        @Override
        public void run() {
            mArcSet.start();
        }
    };

    /**
     * Create an animated drawable progress spinner.
     * 
     * @param context
     *            for access to resources.
     * @param parent
     *            the parent view.
     */
    public FujiProgressDrawable(Context context, View parent) {

        super();

        mResources = context.getResources();
        mParent = parent;

        init();

    }

    /**
     * The two arcs share sweep, offset and base rotation and differ only in their starting angle.
     * Calling invalidateSelf() on every draw keeps frames coming even between animator updates.
     */
    @Override
    public void draw(Canvas canvas) {

        // The first arc
        canvas.drawArc(mBounds, mBaseRotation + mArcOneStartingAngle + mAngleOffset, mSweep, false, mPaint);

        // The second arc
        canvas.drawArc(mBounds, mBaseRotation + mArcTwoStartingAngle + mAngleOffset, mSweep, false, mPaint);

        // invalidate the view when drawing
        invalidateSelf();

    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public int getAlpha() {
        return mPaint.getAlpha();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Only the arc strokes are painted and the rest stays transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return mResources.getDimensionPixelOffset(R.dimen.fuji_spinner_default_size);
    }

    @Override
    public int getIntrinsicHeight() {
        return mResources.getDimensionPixelOffset(R.dimen.fuji_spinner_default_size);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {

        final int width = bounds.width();

        // Set the stroke width based on layout size
        final int height = bounds.height();
        // Stroke widths scale by the ratio of width to the default size. For example, a 4 px dimen
        // with a 48 px default and 96 px wide bounds gives an 8 px minimum stroke.
        mStrokeMinWidth = (int) (mResources.getDimensionPixelOffset(R.dimen.fuji_spinner_min_stroke_width) * ((float) width / getIntrinsicWidth()));
        mStrokeMaxWidth = (int) (mResources.getDimensionPixelOffset(R.dimen.fuji_spinner_max_stroke_width) * ((float) width / getIntrinsicWidth()));

        // Extra padding where the rounded edge peeks out from the container
        int extraPadding = ((mStrokeMaxWidth + 1) / 2);

        // Half the widest stroke, rounded up, is inset on every side so the round caps stay inside
        // the bounds: a max stroke of 5 gives (5 + 1) / 2 = 3 px.
        mBounds = new RectF(bounds.left + extraPadding, bounds.top + extraPadding, bounds.right - extraPadding,
                bounds.bottom - extraPadding);

    }

    private void init() {

        // Unscaled widths that stay in use until the first onBoundsChange replaces them.
        mStrokeMinWidth = mResources.getDimensionPixelOffset(R.dimen.fuji_spinner_min_stroke_width);
        mStrokeMaxWidth = mResources.getDimensionPixelOffset(R.dimen.fuji_spinner_max_stroke_width);

        // Create the initial Paint Settings
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(mResources.getColor(R.color.fuji_grey4));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(mStrokeMinWidth);

        // For internal to use this will be the shrinking portion of the arc
        ValueAnimator mSweepShrinkAnimator = ValueAnimator.ofFloat(160f, 1f);
        mSweepShrinkAnimator.setInterpolator(sArcInterpolator);
        mSweepShrinkAnimator.addUpdateListener(new AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mSweep = (Float) animation.getAnimatedValue();
                // The stroke thickens from min to max as the sweep shrinks, so the arc is thickest
                // when shortest.
                mPaint.setStrokeWidth(mStrokeMinWidth
                        + sArcInterpolator.getInterpolation(animation.getAnimatedFraction())
                        * (mStrokeMaxWidth - mStrokeMinWidth));
            }
        });

        // For internal use this is the growing portion of the arc
        ValueAnimator mSweepGrowAnimator = ValueAnimator.ofFloat(1f, 160f);
        mSweepGrowAnimator.setInterpolator(sArcInterpolator);
        mSweepGrowAnimator.addUpdateListener(new AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mSweep = (Float) animation.getAnimatedValue();
                // Mirror of the shrink listener: the stroke thins back to min while the sweep
                // grows.
                mPaint.setStrokeWidth(mStrokeMaxWidth
                        - sArcInterpolator.getInterpolation(animation.getAnimatedFraction())
                        * (mStrokeMaxWidth - mStrokeMinWidth));
            }
        });

        // Inside this animation we will track the progress of the starting angle of the arc
        ValueAnimator mStartAngleOffsetAnimator = ValueAnimator.ofFloat(0f, 160f);
        // Runs alongside the shrink, moving the start from 0 to 160 while the sweep drops from 160
        // to 1. The start plus the sweep stays between 160 and 161, so the far end of the arc
        // barely moves while the tail catches up.
        mStartAngleOffsetAnimator.setInterpolator(sArcInterpolator);
        mStartAngleOffsetAnimator.addUpdateListener(new AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mAngleOffset = (Float) animation.getAnimatedValue();
            }

        });

        mBaseRotationAnimator = ValueAnimator.ofFloat(0f, 360f);
        mBaseRotationAnimator.setInterpolator(sLinearInterpolator);
        mBaseRotationAnimator.setDuration(3500);
        mBaseRotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mBaseRotationAnimator.setRepeatMode(ValueAnimator.RESTART);
        mBaseRotationAnimator.addUpdateListener(new AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mBaseRotation = (Float) animation.getAnimatedValue();
            }

        });

        mArcSet = new AnimatorSet();
        // Shrink and offset start together, and grow starts after both have ended.
        // setDuration(625) then applies to each child, so one cycle takes about 1250 ms.
        mArcSet.play(mSweepGrowAnimator).after(mSweepShrinkAnimator);
        mArcSet.play(mSweepGrowAnimator).after(mStartAngleOffsetAnimator);
        mArcSet.setDuration(625);
        mArcSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Moving the 160 degrees of offset into the starting angles before zeroing
                // mAngleOffset keeps the arcs in place. For arc one, -180 + 160 drawn becomes -20
                // + 0.
                mArcOneStartingAngle = mArcOneStartingAngle + 160f;
                mArcTwoStartingAngle = mArcTwoStartingAngle + 160f;
                mAngleOffset = 0f;
                if (!mIsCanceled) {
                    mHandler.post(restartRunnable);
                } else {
                    // When stopped, the paint returns to the thinnest stroke.
                    mPaint.setStrokeWidth(mStrokeMinWidth);
                }
            }
        });

    }

    /**
     * time is a fraction passed through the arc interpolator and scaled to 160 degrees; for
     * example, 0.5 maps to 0.5, giving a sweep of 80.
     */
    public void setInitialSweep(float time) {

        float interpolatedTime = sArcInterpolator.getInterpolation(time);
        mSweep = interpolatedTime * 160f;

    }

    /**
     * Uses the same mapping as setInitialSweep, but for the start offset; start() folds this
     * offset into the starting angles before animating.
     */
    public void setInitialRotation(float time) {

        float interpolatedTime = sArcInterpolator.getInterpolation(time);
        mAngleOffset = interpolatedTime * 160f;

    }

    @Override
    public void start() {

        mHandler.post(new Runnable() {
            public void run() {
                // Repeated start() calls do nothing while the set is started. Folding the pending
                // offset first keeps the arcs from jumping.
                if (!mArcSet.isStarted()) {
                    mIsCanceled = false;
                    mArcOneStartingAngle = mArcOneStartingAngle + mAngleOffset;
                    mArcTwoStartingAngle = mArcTwoStartingAngle + mAngleOffset;
                    mAngleOffset = 0f;
                    mArcSet.start();
                    mBaseRotationAnimator.start();
                }
            }
        });

    }

    @Override
    public void stop() {

        mHandler.post(new Runnable() {
            public void run() {
                // The flag is set before end() because end() delivers onAnimationEnd to the
                // listener, which must already see it to skip the restart.
                mIsCanceled = true;
                mArcSet.end();
                mBaseRotationAnimator.end();
            }
        });

    }

    @Override
    public boolean isRunning() {
        // Reflects only the arc set, not the base rotation animator.
        return mArcSet.isRunning();
    }

}
