/*
 * A FrameLayout that slides its single XML child up over a button panel inflated into a bottom
 * layer; that child's first child is a WebView. ViewDragHelper moves the top layer between 0 and
 * minus the panel height, with touches fed from onInterceptTouchEvent and settling frames driven
 * by computeScroll. On release, the layer snaps open or shut based on how much is revealed and the
 * fling direction. Taps below the top layer while it is open reach the IButtonClickListener
 * through a GestureDetector. The bottom layer is shown on the first move and hidden once the top
 * layer settles back at 0.
 */
package com.yahoo.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.yahoo.mobile.client.android.fuji.R;

public class VerticalSwipeLayout extends FrameLayout {
    private ViewDragHelper mDragHelper;
    private VerticalSwipeRelativeLayout mTopLayer;
    private ViewGroup mBottomLayer;
    /**
     * True once the top layer has settled at 0 and the panel is hidden; a slide clears it, so
     * computeScroll hides the panel only once per close.
     */
    private boolean mIsSettledShut = true;
    private GestureDetector mGestureDetector;
    private IButtonClickListener mButtonClickListener;
    /**
     * Icon background animation set by setButtonIconDrawable; it starts when a drag first reveals
     * the panel and stops on close.
     */
    private AnimationDrawable mIconAnimation;

    public VerticalSwipeLayout(Context context) {
        super(context);
        mGestureDetector = new GestureDetector(getContext(), mGestureListener);
        initLayout();
    }

    public VerticalSwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both constructors build the gesture detector and bottom layer.
        mGestureDetector = new GestureDetector(getContext(), mGestureListener);
        initLayout();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Get this calls children once the view is all the way inflated on the UI
        if (getChildCount() == 2) {
            // Index 0 is the bottom layer added in initLayout, so the XML child sits at index 1
            // and must be a VerticalSwipeRelativeLayout.
            mTopLayer = (VerticalSwipeRelativeLayout) getChildAt(1);
        } else {
            throw new IllegalStateException("You can only add one child to this view via XML.");
        }
        mBottomLayer.setVisibility(View.GONE);
        // The drag helper exists only after attachment, so the touch and scroll methods rely on
        // this having run.
        mDragHelper = ViewDragHelper.create(this, 1.0f, mTopLayerDragCallback);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean interceptTap = false;
        final int action = MotionEventCompat.getActionMasked(event);
        final int pointerId = MotionEventCompat.getPointerId(event, MotionEventCompat.getActionIndex(event));
        // The helper only receives down events and events for pointers it already tracks.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN
                || mDragHelper.isPointerDown(pointerId)) {
            mDragHelper.processTouchEvent(event);
        }
        // The first move makes the panel visible and starts its icon animation.
        if (action == MotionEvent.ACTION_MOVE) {
            if (mBottomLayer.getVisibility() != View.VISIBLE) {
                mBottomLayer.setVisibility(View.VISIBLE);
                if (mIconAnimation != null) {
                    mIconAnimation.start();
                }
            }
        }
        // Intercepts only while a slide is settling, so taps made during the snap go to this
        // layout instead of its children.
        if (mDragHelper.getViewDragState() == ViewDragHelper.STATE_SETTLING) {
            interceptTap = true;
        }
        return interceptTap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true keeps the rest of the gesture coming here, so single taps can be
        // detected.
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (mDragHelper.continueSettling(true)) {
            // The view is still going. Settling needs to continue if it is not finished
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            // The view has stopped
            if (!mIsSettledShut && !isOpen()) {
                // The flag blocks repeats until the next slide clears it.
                mIsSettledShut = true;
                if (mBottomLayer.getVisibility() != View.GONE) {
                    mBottomLayer.setVisibility(View.GONE);
                }
            }
        }
    }

    private ViewDragHelper.Callback mTopLayerDragCallback = new ViewDragHelper.Callback() {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            if (child == mTopLayer) {
                return true;
            }
            return false;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // The allowed top range is from minus the panel height to 0: with a 120 px panel, a
            // top of -150 clamps to -120 and a top of 20 clamps to 0.
            int minPos = -mBottomLayer.getHeight();
            int maxPos = 0;
            int newTop;
            // The top layer's first child must be a WebView; its scroll position decides whether
            // the layer may move.
            WebView webView = (WebView) mTopLayer.getChildAt(0);
            if (isOpen() && webView.getScrollY() < 0 && webView.getScrollY() < mBottomLayer.getHeight()) {
                // open while the web view is scrolled above its top: don't move
                newTop = 0;
            } else if (!isOpen()
                    && webView.getScrollY() + webView.getMeasuredHeight() < webView.getContentHeight()
                            * webView.getScale()) {
                // closed and the web view is not scrolled to the bottom yet: leave it to the default clamp
                newTop = super.clampViewPositionVertical(child, top, dy);
            } else if (top < minPos) {
                newTop = minPos;
            } else if (top > maxPos) {
                newTop = maxPos;
            } else {
                newTop = top;
            }
            return newTop;
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return mTopLayer.getHeight();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            super.onViewPositionChanged(changedView, left, top, dx, dy);
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);
            // Pixels of the panel visible below the top layer. For example, a top layer dragged to
            // -50, with both layers ending at the parent bottom, gives 50.
            final int bottomButtonRevealedAmount = mBottomLayer.getBottom() - mTopLayer.getBottom();
            // if opened, determine whether to re-open or close
            if (isOpen()) {
                // An upward fling needs 40% of the panel revealed to open, otherwise 60%. With a
                // 100 px panel and 50 px shown, moving up opens it, while releasing with zero or
                // downward velocity closes it. Nothing happens when the layer is released at top
                // 0.
                if ((yvel < 0.0 && bottomButtonRevealedAmount >= mBottomLayer.getHeight() * 0.4)
                        || (yvel >= 0.0 && bottomButtonRevealedAmount >= mBottomLayer.getHeight() * 0.6)) {
                    open();
                } else if ((yvel < 0.0 && bottomButtonRevealedAmount < mBottomLayer.getHeight() * 0.4)
                        || (yvel >= 0.0 && bottomButtonRevealedAmount < mBottomLayer.getHeight() * 0.6)) {
                    close();
                }
            }
        }
    };

    private void slideTopEdgeToY(int finalTop) {
        // smoothSlideViewTo returns false when the view is already at finalTop, so nothing changes
        // then. Otherwise, the first step and an invalidation start the computeScroll loop.
        if (mDragHelper.smoothSlideViewTo(mTopLayer, 0, finalTop)) {
            mIsSettledShut = false;
            mDragHelper.continueSettling(true);
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Counts only taps in the strip below the top layer's bottom edge, on the revealed
            // panel.
            if (isOpen() && e.getY() > mTopLayer.getBottom() && mButtonClickListener != null) {
                mButtonClickListener.onClick();
            }
            return false;
        }
    };

    public void setButtonClickListener(IButtonClickListener buttonClickListener) {
        mButtonClickListener = buttonClickListener;
    }

    public void setButtonIconDrawable(int drawableRes) {
        ImageView icon = ((ImageView) mBottomLayer.findViewById(R.id.bottom_button_icon));
        icon.setBackgroundResource(drawableRes);
        // The resource must be an AnimationDrawable, or this cast throws.
        mIconAnimation = (AnimationDrawable) icon.getBackground();
    }

    public void setButtonText(String text) {
        ((TextView) mBottomLayer.findViewById(R.id.bottom_button_text)).setText(text);
    }

    public void setButtonTextColor(int color) {
        ((TextView) mBottomLayer.findViewById(R.id.bottom_button_text)).setTextColor(color);
    }

    public void setButtonBackgroundColor(int color) {
        mBottomLayer.setBackgroundColor(color);
    }

    private boolean isOpen() {
        // Any non-zero top counts as open, including a partly dragged layer.
        return mTopLayer.getTop() != 0;
    }

    private void close() {
        slideTopEdgeToY(0);
        if (mIconAnimation != null) {
            // The icon animation stops as soon as the closing slide starts.
            mIconAnimation.stop();
        }
    }

    private void open() {
        slideTopEdgeToY(-mBottomLayer.getHeight());
    }

    private void initLayout() {
        mBottomLayer = new FrameLayout(getContext());
        // Gravity 80 is Gravity.BOTTOM, which pins the panel to the bottom edge.
        final LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 80);
        mBottomLayer.setLayoutParams(layoutParams);
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.template_swipe_button_bottom, mBottomLayer);
        // Index 0 puts the panel beneath the XML child, which is drawn after it.
        addView(mBottomLayer, 0);
    }

    public interface IButtonClickListener {
        public void onClick();
    }
}
