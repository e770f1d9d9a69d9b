package com.yahoo.mobile.client.share.activity.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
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
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.yahoo.mobile.client.android.libs.account.R;

/**
 * This {@link Drawable} implements the Fuji progress dialog.
 */
public class FujiProgressDrawable extends Drawable implements Animatable {

    private Handler mHandler;

    /**
     * Degree offset at which stroke begins rotating around circle when animator is started.
     */
    private float mAngleOffset;

    /**
     * Sweep angle path of animated arc.
     */
    private float mSweep;

    /**
     * Base rotation for the dial around the circle. Continuously rotates in 360 degree increments.
     */
    private float mBaseRotation = 0.0f;

    private int mStrokeMinWidth;
    private int mStrokeMaxWidth;

    /**
     * Starting angle for Arc 1 (the blobby one).
     */
    private float mArcOneStartingAngle = -180.0f;

    /**
     * Starting angle for Arc 2 (the pill).
     */
    private float mArcTwoStartingAngle = 0.0f;

    private AnimatorSet mArcSet;
    private ValueAnimator mBaseRotationAnimator;
    private Paint mPaint;
    private RectF mBounds;

    /**
     * Flag for whether progress indicator should restart animation if it is still running when current animation has
     * completed (handled via {@link android.animation.Animator.AnimatorListener}).
     */
    private boolean mIsCanceled;

    private static final Interpolator sArcInterpolator = new AccelerateDecelerateInterpolator();
    private static final Interpolator sLinearInterpolator = new LinearInterpolator();


    Resources mResources;

    public FujiProgressDrawable(Context context)
    {
        mResources = context.getResources();
        init();
    }

    /**
     * Draws both arcs and keeps invalidating so the animation is redrawn continuously.
     */
    @Override
    public void draw(Canvas canvas) {
        final float startAngle1 = mBaseRotation + mArcOneStartingAngle;
        canvas.drawArc(mBounds, startAngle1 + mAngleOffset, mSweep, false, mPaint);      // arc 1

        final float startAngle2 = mBaseRotation + mArcTwoStartingAngle;
        canvas.drawArc(mBounds, startAngle2 + mAngleOffset, mSweep, false, mPaint);  // arc 2

        // Invalidating from draw requests the next frame straight away, so redraws continue even
        // while the animators are stopped.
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
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }


    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return mResources.getDimensionPixelOffset(R.dimen.yahoo_account_spinner_default_size);
    }


    @Override
    public int getIntrinsicHeight() {
        return mResources.getDimensionPixelOffset(R.dimen.yahoo_account_spinner_default_size);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        final int width = bounds.width();
        final int height = bounds.height();
        // Scales both stroke widths by the ratio of actual to intrinsic width. For example, a 96px
        // bounds with a 48px intrinsic size doubles a 4px stroke to 8px.
        mStrokeMinWidth = (int) (mResources.getDimensionPixelOffset(R.dimen.yahoo_account_spinner_min_stroke_width) * ((float)width / this.getIntrinsicWidth()));
        mStrokeMaxWidth = (int) (mResources.getDimensionPixelOffset(R.dimen.yahoo_account_spinner_max_stroke_width) * ((float)width / this.getIntrinsicWidth()));

        // Insets the arc by half the widest stroke, rounded up, so the round caps stay inside the
        // bounds. For example, a max width of 7 gives an inset of 4.
        final int strokeBuffer = (mStrokeMaxWidth + 1) / 2;
        mBounds = new RectF(strokeBuffer, strokeBuffer, width - strokeBuffer, height - strokeBuffer);
    }


    private void init() {
        mStrokeMinWidth = mResources.getDimensionPixelOffset(R.dimen.yahoo_account_spinner_min_stroke_width);
        mStrokeMaxWidth = mResources.getDimensionPixelOffset(R.dimen.yahoo_account_spinner_max_stroke_width);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(mResources.getColor(R.color.yahoo_account_fuji_spinner_blue));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(mStrokeMinWidth);

        // Pattern Animation Cycle:
        // 1. Shrink sweep while changing the starting angle
        // 2. Grow sweep
        // 3. RESET starting angle offset to 0 when the cycle ends (no animation)

        // Shrink sweep
        ValueAnimator sweepShrinkAnimator = ValueAnimator.ofFloat(160f, 1f);
        sweepShrinkAnimator.setInterpolator(sArcInterpolator);
        sweepShrinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                mSweep = (Float) valueAnimator.getAnimatedValue();
                // The stroke widens from min toward max as the sweep shrinks, following the same
                // eased fraction.
                mPaint.setStrokeWidth(mStrokeMinWidth + (sArcInterpolator.getInterpolation(valueAnimator.getAnimatedFraction()) * (mStrokeMaxWidth-mStrokeMinWidth)));
            }
        });

        // Grow sweep
        ValueAnimator sweepGrowAnimator = ValueAnimator.ofFloat(1f,160f);
        sweepGrowAnimator.setInterpolator(sArcInterpolator);
        sweepGrowAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                mSweep = (Float) valueAnimator.getAnimatedValue();
                // This mirrors the shrink step, narrowing the stroke back to min as the sweep
                // grows.
                mPaint.setStrokeWidth(mStrokeMaxWidth - (sArcInterpolator.getInterpolation(valueAnimator.getAnimatedFraction()) * (mStrokeMaxWidth-mStrokeMinWidth)));
            }
        });


        // Change starting angle
        final ValueAnimator startSweeptAnimator = new ValueAnimator();
        // The offset advances 160 degrees per cycle, matching the 160 added to both starting
        // angles on end, so the arcs do not jump when the offset resets to 0.
        ValueAnimator startAngleOffsetAnimator = ValueAnimator.ofFloat(0f, 160f);
        startAngleOffsetAnimator.setInterpolator(sArcInterpolator);
        startAngleOffsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                mAngleOffset = (Float) valueAnimator.getAnimatedValue();
            }
        });


        // The base rotation animator controls the base rotation angle of the inner arc.
        // It is an infinite, constant speed animation that goes through a continuous set of 360 values.
        final ValueAnimator baseRotationAnimator = new ValueAnimator();
        // At 3500 ms per turn this gives about 103 degrees per second of steady rotation,
        // independent of the 625 ms arc cycle.
        mBaseRotationAnimator = ValueAnimator.ofFloat(0, 360);
        mBaseRotationAnimator.setInterpolator(sLinearInterpolator);
        mBaseRotationAnimator.setDuration(3500);
        mBaseRotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mBaseRotationAnimator.setRepeatMode(ValueAnimator.RESTART);
        mBaseRotationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                mBaseRotation = (Float) valueAnimator.getAnimatedValue();
            }
        });

        // Overall pattern for the progress dialog running animation
        mArcSet = new AnimatorSet();
        // The order is offset change, then shrink, then grow. setDuration applies 625 ms to each
        // child, so one cycle lasts about 1875 ms.
        mArcSet.play(sweepGrowAnimator).after(sweepShrinkAnimator).after(startAngleOffsetAnimator);
        mArcSet.setDuration(625);
        mArcSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // When ending the animation, reset the state to the point where both arcs are in the correct place
                mArcOneStartingAngle += 160;
                // Both starting angles keep growing without wrapping; drawArc accepts angles
                // beyond 360.
                mArcTwoStartingAngle += 160;
                mAngleOffset = 0f;
                // Because end() in stop() also triggers this listener, mIsCanceled must be set
                // before calling end() or the set would restart itself.
                if (!mIsCanceled) {
                    // When not canceled, submit a runnable task to restart after the animation has ended.
                    mHandler.post(restartRunnable);
                } else {
                    mPaint.setStrokeWidth(mStrokeMinWidth);
                }
            }
        });

        // Created last, but listeners only post to it once the animation runs, which happens after
        // construction.
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void start() {
        // Start and stop are posted to the main looper so the animators run on the main thread
        // whatever thread calls them.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Guards against double starts; start() has no effect while the set is already
                // active.
                if (!mArcSet.isStarted()) {
                    mIsCanceled = false;
                    // Fold the current offset into the starting angles before restarting
                    mArcOneStartingAngle += mAngleOffset;
                    mArcTwoStartingAngle += mAngleOffset;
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
            @Override
            public void run() {
                mIsCanceled = true;
                mArcSet.end();
                mBaseRotationAnimator.end();

            }
        });
    }

    @Override
    public boolean isRunning() {
        // Reports only the arc set, not the base rotation, and is briefly false between cycles
        // while the restart is posted.
        return mArcSet.isRunning();
    }

    private Runnable restartRunnable = new Runnable() {
        @Override
        public void run() {
            // This reruns only the arc set; the base rotation animator repeats on its own.
            mArcSet.start();
        }
    };
}
