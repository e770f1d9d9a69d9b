/*
 * Turns a single XML child into a swipeable row: the child is the top layer, and a generated
 * bottom layer holding a left and a right button is laid out around it, so sliding the top layer
 * sideways reveals one button. Every touch is intercepted and passed to a GestureDetector for taps
 * and long presses and to a ViewDragHelper for horizontal drags. The drag callback clamps movement
 * and, on release, picks a resting position (shut, half open on a button, or fully swiped), which
 * computeScroll then animates. A registered ISwipeListener is told about taps, long presses, swipe
 * start and end, half-open state and triggered actions. The view must be inflated with attributes,
 * and onAttachedToWindow must run before touches arrive, since it finds the top layer and creates
 * the drag helper.
 */
package com.yahoo.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.yahoo.mobile.client.android.fuji.R;

import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"PMD.UnusedPrivateField", "PMD.SwitchStmtsShouldHaveDefault"})
public class SwipeLayout extends FrameLayout {

    // Distances in pixels from the shut position that a released top layer must pass to open on
    // the left (positive offset) or right (negative offset) side; onViewReleased compares them
    // against mTopLayer.getLeft().
    private int mLeftOpenThreshold;
    private int mRightOpenThreshold;
    // Extra slack in pixels beyond a button's width within which a release still settles half open
    // on that button rather than counting as a full swipe.
    private int mLeftExtraThreshold;
    private int mRightExtraThreshold;
    // Velocity limits, compared with pixels-per-second velocities: above the action limit a
    // release always counts as a full swipe, above the snap limit a snapback swipe first animates
    // fully out, and below the stickiness limit a child resting at left 0 refuses to move.
    private int mActionVelocityThreshold;
    private int mSnapVelocityThreshold;
    private int mStickinessVelocityThreshold;

    // The XML child at index 1, which slides; its left edge decides isOpen and the outcome of a
    // release.
    private View mTopLayer;
    // Generated container at index 0 holding both buttons, drawn beneath the top layer and kept
    // GONE while the row is shut.
    private ViewGroup mBottomLayer;

    private ViewDragHelper mDragHelper;
    // Obtained on the first tracked touch and recycled on up or cancel, so it is null between
    // gestures; clampViewPositionHorizontal reads it while dragging.
    private VelocityTracker mVelocityTracker;
    private GestureDetector mGestureDetector;
    // Cached top-layer ripple, refreshed on attach and in showRippleEffect; stays null below
    // Lollipop or when the background is not a RippleDrawable.
    private RippleDrawable mRipple;

    // Down position in this layout's coordinates, the origin for the distance and angle test in
    // ACTION_MOVE.
    private PointF mTouchStartPosition = new PointF();
    // Pixels the finger must move before its direction is judged; shorter moves are reported
    // unhandled.
    private int mMinDistanceForAngleCalculation;
    // Set when a snapback swipe is flung fully out, so that computeScroll slides the top layer
    // back to 0 once that animation ends.
    private boolean mIsAnimatingSnap = false;
    // True from the first horizontal ACTION_MOVE until release, so onSwipeStarted and onSwipeEnded
    // each fire once per drag.
    private boolean mIsDragging = false;
    // Cleared when a slide starts; computeScroll sets it again and hides the bottom layer once the
    // top layer rests at 0.
    private boolean mIsSettledShut = true;

    // these flags describe the current "state" of this swipe layout (enabled/disabled, long press, tap etc)
    private boolean mIsTapEnabled = true;
    private boolean mIsLongPressEnabled = true;
    private boolean mIsLeftSwipeEnabled = true;
    private boolean mIsRightSwipeEnabled = true;

    private ViewGroup mLeftButton;
    private ViewGroup mRightButton;
    private ViewGroup mLeftButtonWrapper;
    private ViewGroup mRightButtonWrapper;
    private TextView mLeftButtonText;
    private TextView mRightButtonText;

    // Views inside the top layer that should receive taps; since this layout intercepts every
    // touch, onSingleTapUp hit-tests them itself and calls performClick.
    private Set<ClickView> mClickViews;

    // When true, a full swipe to that side fires the action and then returns the top layer to 0
    // instead of leaving it swiped off.
    private boolean mLeftSwipeShouldSnapback;
    private boolean mRightSwipeShouldSnapback;

    private ISwipeListener mListener;

    // Always throws after the super call, so this view can only be created with an AttributeSet,
    // as during XML inflation.
    public SwipeLayout(final Context context) {
        super(context);
        throw new UnsupportedOperationException("Cannot instantiate this view with just a context.");
    }

    // The bottom layer and buttons are built here, before inflation adds the XML child, so that
    // child is appended after the bottom layer at index 1.
    public SwipeLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(getContext(), mGestureListener);
        mClickViews = new HashSet<>();
        fetchDefaults();
        initLayout(attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Two children are expected: the generated bottom layer plus exactly one XML child; any
        // other count throws.
        if (getChildCount() != 2) {
            throw new IllegalStateException("You can only add one child to this view via XML.");
        }

        mTopLayer = getChildAt(1);
        // RippleDrawable exists only from Lollipop on, so on older devices mRipple keeps its
        // default null.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            if (mTopLayer.getBackground() instanceof RippleDrawable) {
                mRipple = (RippleDrawable) mTopLayer.getBackground();
            } else {
                mRipple = null;
            }
        }

        // Hidden until the first ACTION_MOVE so the buttons do not show while the row is shut.
        mBottomLayer.setVisibility(View.GONE);

        // Sensitivity 1.0 keeps the helper's default touch slop; a new helper is created on each
        // attach.
        mDragHelper = ViewDragHelper.create(this, 1.0f, mTopLayerDragCallback);
    }

    // Intercepts every event so children never receive touches directly; clicks inside the top
    // layer are delivered through mClickViews instead.
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        return true;
    }

    // Runs each event through the gesture detector first, then, while either side can swipe,
    // through the drag helper and velocity tracker, and finally does the per-action bookkeeping
    // below. The drag helper only gets events for a pointer from its down event onward. Returns
    // false for moves too short or too steep to be a swipe and for up or cancel, true otherwise.
    @SuppressWarnings("PMD.NcssMethodCount")
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        boolean handled = true;
        mGestureDetector.onTouchEvent(event);

        if (mIsLeftSwipeEnabled || mIsRightSwipeEnabled) {
            final int action = MotionEventCompat.getActionMasked(event);
            final int pointerId = MotionEventCompat.getPointerId(event, MotionEventCompat.getActionIndex(event));

            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN
                    || mDragHelper.isPointerDown(pointerId)) {
                mDragHelper.processTouchEvent(event);

                if (mVelocityTracker == null) {
                    mVelocityTracker = VelocityTracker.obtain();
                }
                mVelocityTracker.addMovement(event);
                // Recomputed after every tracked event so clampViewPositionHorizontal reads the
                // latest speed.
                mVelocityTracker.computeCurrentVelocity(1000); // velocity in pixels per second
            }
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Recorded for the distance and angle test on later moves.
                mTouchStartPosition.set(event.getX(), event.getY());
                // if we touch another swipe view and it's half open, slide it shut
                if (mListener != null) {
                    final SwipeLayout swipe = mListener.getHalfOpenSwipe();
                    // Only a different row is slid shut; a touch on the half-open row itself is
                    // left to the drag helper and onSingleTapUp.
                    if (swipe != null && !swipe.equals(this)) {
                        swipe.slideLeftEdgeToX(0);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mBottomLayer.getVisibility() != View.VISIBLE) {
                    // The bottom layer is shown on the first move so its buttons are in place
                    // before the top layer starts sliding.
                    mBottomLayer.setVisibility(View.VISIBLE);
                }

                final float xDifference = Math.abs(event.getX() - mTouchStartPosition.x);
                final float yDifference = Math.abs(event.getY() - mTouchStartPosition.y);
                final float distance = (float) Math.sqrt((xDifference * xDifference) + (yDifference * yDifference));

                // Below the minimum distance the direction is too noisy to judge, so the event is
                // reported unhandled, although the drag helper has already seen it.
                if (distance < mMinDistanceForAngleCalculation) {
                    handled = false;
                } else {
                    // Angle from horizontal in degrees, from 0 to 90 since both differences are
                    // absolute; e.g. dx 40, dy 10 gives about 14 degrees and counts as a swipe,
                    // while dx 10, dy 40 gives about 76 degrees and is left to the parent.
                    final float angle = (float) (Math.atan2(yDifference, xDifference) * 180.0f / Math.PI);
                    if (angle < 30.0f) {
                        // Stops ancestors from intercepting, so a scrolling parent cannot take
                        // over the rest of this horizontal drag.
                        getParent().requestDisallowInterceptTouchEvent(true);
                        if (!mIsDragging && mListener != null) {
                            mListener.onSwipeStarted();
                        }
                        mIsDragging = true;
                    } else {
                        handled = false;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Hands interception back to the parent and frees the tracker; the drag helper has
                // already settled the row through onViewReleased.
                getParent().requestDisallowInterceptTouchEvent(false);
                handled = false;
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                break;
            default:
                break;
        }
        return handled;
    }

    // Drives the settle animation frame by frame and then runs the follow-up steps in order: while
    // the helper is still settling it posts another frame; when a snapback fling finishes it
    // starts the return slide to 0; and once the top layer rests at 0 after a slide it marks the
    // row shut and hides the bottom layer. Only one branch runs per call, so the return slide must
    // finish before the row counts as shut.
    @Override
    public void computeScroll() {
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        } else if (mIsAnimatingSnap) {
            mIsAnimatingSnap = false;
            slideLeftEdgeToX(0);
        } else if (!mIsSettledShut && !isOpen()) {
            mIsSettledShut = true;
            if (mBottomLayer.getVisibility() != View.GONE) {
                mBottomLayer.setVisibility(View.GONE);
            }
        }
    }

    // Measures once normally, then, once the top layer has a laid-out height, measures again
    // capped AT_MOST that height so the MATCH_PARENT bottom layer cannot make the row taller than
    // its content. Before the first layout the top layer's height is 0 and only the normal measure
    // runs.
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (mTopLayer.getHeight() > 0) {
            final int heightSpec = MeasureSpec.makeMeasureSpec(mTopLayer.getHeight(), MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, heightSpec);
        }
    }

    // Lets FrameLayout place both children, then re-places the bottom layer around the top layer,
    // overriding the frame's placement.
    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutBottomLayer();
    }

    public void setSwipeListener(final ISwipeListener listener) {
        mListener = listener;
    }

    public void setLeftButtonText(final String text) {
        mLeftButtonText.setText(text);
    }

    public void setRightButtonText(final String text) {
        mRightButtonText.setText(text);
    }

    // Puts the icon at the start of the text at its intrinsic size, replacing any earlier icon;
    // null clears it.
    public void setLeftButtonDrawable(final Drawable drawable) {
        mLeftButtonText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    public void setRightButtonDrawable(final Drawable drawable) {
        mRightButtonText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    // Applies to the wrapper rather than the inner button, so the background fills the whole
    // wrapper area.
    public void setLeftButtonBackgroundDrawable(final Drawable drawable) {
        mLeftButtonWrapper.setBackground(drawable);
    }

    public void setRightButtonBackgroundDrawable(final Drawable drawable) {
        mRightButtonWrapper.setBackground(drawable);
    }

    // Read on each release and on taps of an exposed button, so a change takes effect from the
    // next one.
    public void setLeftSwipeSnapback(final boolean shouldSnapback) {
        mLeftSwipeShouldSnapback = shouldSnapback;
    }

    public void setRightSwipeSnapback(final boolean shouldSnapback) {
        mRightSwipeShouldSnapback = shouldSnapback;
    }

    // Returns one of ViewDragHelper's STATE_IDLE, STATE_DRAGGING or STATE_SETTLING; needs the
    // helper created in onAttachedToWindow.
    public int getState() {
        return mDragHelper.getViewDragState();
    }

    // Any horizontal offset counts as open, on either side and including positions mid-animation.
    public boolean isOpen() {
        final boolean result = (mTopLayer.getLeft() != 0);
        return result;
    }

    // Reads thresholds from resources as pixels; getDimensionPixelSize rounds and keeps nonzero
    // values at least 1 pixel, while getDimensionPixelOffset truncates. The velocity limits are
    // stored as dimensions but compared with pixels-per-second velocities.
    private void fetchDefaults() {
        final Resources resources = getResources();
        mLeftOpenThreshold = resources.getDimensionPixelSize(R.dimen.left_open_threshold);
        mRightOpenThreshold = resources.getDimensionPixelSize(R.dimen.right_open_threshold);
        mLeftExtraThreshold = resources.getDimensionPixelSize(R.dimen.left_extra_threshold);
        mRightExtraThreshold = resources.getDimensionPixelSize(R.dimen.right_extra_threshold);
        mActionVelocityThreshold = resources.getDimensionPixelOffset(R.dimen.action_velocity_threshold);
        mSnapVelocityThreshold = resources.getDimensionPixelOffset(R.dimen.snap_velocity_threshold);
        mStickinessVelocityThreshold = resources.getDimensionPixelOffset(R.dimen.stickiness_velocity_threshold);
        mMinDistanceForAngleCalculation =
                resources.getDimensionPixelOffset(R.dimen.min_distance_for_angle_calculation);
    }

    // Reads the XML attributes, then builds the bottom layer from the two button templates and
    // inserts it at index 0. Each side's swipe defaults to enabled and snapback to off; missing
    // text becomes an empty string, missing color and size fall back to the defaults below, and
    // missing drawables stay null, which leaves that icon or background empty.
    @SuppressWarnings({"PMD.NcssMethodCount", "PMD.CyclomaticComplexity", "PMD.NPathComplexity"})
    private void initLayout(final AttributeSet attrsRaw) {
        // extract all the attributes from xml
        final TypedArray attrs = getContext().getTheme().obtainStyledAttributes(
                attrsRaw, R.styleable.SwipeLayout, 0, 0);

        final int defaultTextColor = getResources().getColor(android.R.color.primary_text_light);
        final float defaultButtonTextSize =
                getResources().getDimension(R.dimen.fuji_swipelayout_button_text_size_default);

        String leftText;
        Drawable leftBackground;
        Drawable leftDrawable;
        int leftTextColor;

        String rightText;
        Drawable rightBackground;
        Drawable rightDrawable;
        int rightTextColor;
        float leftTextSize;
        float rightTextSize;

        try {
            mIsLeftSwipeEnabled = attrs.getBoolean(R.styleable.SwipeLayout_left_swipe_enabled, true);
            mLeftSwipeShouldSnapback = attrs.getBoolean(R.styleable.SwipeLayout_left_doesSwipeSnapback, false);
            leftText = attrs.getString(R.styleable.SwipeLayout_left_buttonText);
            leftBackground = attrs.getDrawable(R.styleable.SwipeLayout_left_buttonBackground);
            leftDrawable = attrs.getDrawable(R.styleable.SwipeLayout_left_buttonIcon);
            leftTextColor = attrs.getColor(R.styleable.SwipeLayout_left_buttonText_color,
                    defaultTextColor);

            mIsRightSwipeEnabled = attrs.getBoolean(R.styleable.SwipeLayout_right_swipe_enabled, true);
            mRightSwipeShouldSnapback = attrs.getBoolean(R.styleable.SwipeLayout_right_doesSwipeSnapback, false);
            rightText = attrs.getString(R.styleable.SwipeLayout_right_buttonText);
            rightBackground = attrs.getDrawable(R.styleable.SwipeLayout_right_buttonBackground);
            rightDrawable = attrs.getDrawable(R.styleable.SwipeLayout_right_buttonIcon);
            rightTextColor = attrs.getColor(R.styleable.SwipeLayout_right_buttonText_color,
                    defaultTextColor);
            rightTextSize = attrs.getDimension(R.styleable.SwipeLayout_right_buttonText_size,
                    defaultButtonTextSize);
            leftTextSize = attrs.getDimension(R.styleable.SwipeLayout_left_buttonText_size,
                    defaultButtonTextSize);
        } finally {
            // Recycled in finally so the TypedArray is returned even if a lookup throws.
            attrs.recycle();
        }

        // create the bottom layer
        mBottomLayer = new FrameLayout(getContext());
        mBottomLayer.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // setup the left button wrapper layout
        LayoutInflater.from(getContext()).inflate(R.layout.template_swipe_button_left, mBottomLayer);
        mLeftButton = (ViewGroup) mBottomLayer.findViewById(R.id.left_button);
        mLeftButtonText = (TextView) mBottomLayer.findViewById(R.id.left_button_text);
        mLeftButtonText.setText(leftText == null ? "" : leftText);
        mLeftButtonText.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null);
        mLeftButtonText.setTextColor(leftTextColor);
        // getDimension gives pixels while setTextSize(float) expects scaled pixels, so dividing by
        // scaledDensity converts; e.g. 42 px at a scaled density of 3 gives 14 sp.
        mLeftButtonText.setTextSize(leftTextSize / getResources().getDisplayMetrics().scaledDensity);
        mLeftButtonWrapper = ((ViewGroup) mBottomLayer.findViewById(R.id.left_button_wrapper));
        mLeftButtonWrapper.setBackground(leftBackground);

        // setup the right button wrapper layout
        LayoutInflater.from(getContext()).inflate(R.layout.template_swipe_button_right, mBottomLayer);
        mRightButton = (ViewGroup) mBottomLayer.findViewById(R.id.right_button);
        mRightButtonText = (TextView) mBottomLayer.findViewById(R.id.right_button_text);
        mRightButtonText.setText(rightText == null ? "" : rightText);
        mRightButtonText.setCompoundDrawablesWithIntrinsicBounds(rightDrawable, null, null, null);
        mRightButtonText.setTextColor(rightTextColor);
        mRightButtonText.setTextSize(rightTextSize / getResources().getDisplayMetrics().scaledDensity);
        mRightButtonWrapper = ((ViewGroup) mBottomLayer.findViewById(R.id.right_button_wrapper));
        mRightButtonWrapper.setBackground(rightBackground);

        // Index 0 keeps the buttons behind every later child, which is why onAttachedToWindow
        // takes the top layer from index 1.
        addView(mBottomLayer, 0);
    }

    // Starts an animated slide of the top layer's left edge to x, keeping its top at 0. If the
    // helper reports that movement is needed, the row is marked not shut and a frame is posted so
    // computeScroll carries the animation on; if the top layer is already at x nothing changes.
    private void slideLeftEdgeToX(final int x) {
        if (mDragHelper.smoothSlideViewTo(mTopLayer, x, 0)) {
            mIsSettledShut = false;
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    // Converts the view's hit rect into this layout's coordinates by adding the offset of each
    // ancestor up to the direct child, then grows it by padding on every side and tests the point.
    // The view must be a descendant of this layout. E.g. a view at (10, 5, 60, 45) in a child at
    // (0, 0) with padding 8 becomes (2, -3, 68, 53).
    private boolean viewContainsTouch(final View view, final int padding, final int x, final int y) {
        final Rect calculateRect = new Rect();
        final Rect parentRect = new Rect();
        view.getHitRect(calculateRect);
        View parent = view;
        while (parent.getParent() != SwipeLayout.this) {
            parent = (View) (parent.getParent());
            parent.getHitRect(parentRect);
            calculateRect.top += parentRect.top;
            calculateRect.left += parentRect.left;
            calculateRect.bottom += parentRect.top;
            calculateRect.right += parentRect.left;
        }
        calculateRect.top -= padding;
        calculateRect.left -= padding;
        calculateRect.bottom += padding;
        calculateRect.right += padding;

        return calculateRect.contains(x, y);
    }

    // Places each button wrapper just outside the top layer at its current offset; e.g. a top
    // layer at 0..1080 with 200 px wrappers gives -200..1280, and a top layer slid to 200 gives
    // 0..1480, bringing the left button into view. Called after layout and on every drag move so
    // the buttons follow the top layer.
    private void layoutBottomLayer() {
        final int left = mTopLayer.getLeft() - mLeftButtonWrapper.getWidth();
        final int top = mTopLayer.getTop();
        final int right = mTopLayer.getRight() + mRightButtonWrapper.getWidth();
        final int bottom = mTopLayer.getBottom();

        mBottomLayer.layout(left, top, right, bottom);
    }

    // With both sides off, onTouchEvent stops feeding the drag helper and velocity tracker, while
    // taps and long presses keep working.
    public void setSwipeEnabled(final boolean isEnabled) {
        mIsLeftSwipeEnabled = isEnabled;
        mIsRightSwipeEnabled = isEnabled;
    }

    public void setLeftSwipeEnabled(final boolean isEnabled) {
        mIsLeftSwipeEnabled = isEnabled;
    }

    public void setRightSwipeEnabled(final boolean isEnabled) {
        mIsRightSwipeEnabled = isEnabled;
    }

    public void setLongPressEnabled(final boolean isLongpressEnabled) {
        mIsLongPressEnabled = isLongpressEnabled;
    }

    public void setTapEnabled(final boolean isTapEnabled) {
        mIsTapEnabled = isTapEnabled;
    }

    // Moves the ripple hotspot to (x, y), sets the pressed state, then clears it 100 ms later to
    // play a short ripple. The background is read again each time, so a background changed after
    // attach is picked up; below Lollipop or without a RippleDrawable nothing happens.
    @TargetApi(21)
    public void showRippleEffect(final float x, final float y) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && mTopLayer != null) {

            if (mTopLayer.getBackground() instanceof RippleDrawable) {
                mRipple = (RippleDrawable) mTopLayer.getBackground();
            } else {
                mRipple = null;
            }

            if (mRipple != null) {
                mTopLayer.drawableHotspotChanged(x, y);
                final int[] state = {android.R.attr.state_enabled, android.R.attr.state_pressed};
                mRipple.setState(state);

                mTopLayer.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                mRipple.setState(new int[0]);
                            }
                        }, 100L);
            }
        }
    }

    // Two rows are equal only when they share a concrete class, all snapback, animation, drag,
    // shut and swipe-enabled flags match, and the layers, drag helper, velocity tracker, buttons
    // and wrappers are equal; text views, thresholds, tap and long-press flags, listener and click
    // views are not compared. onTouchEvent uses this to tell another row from this one.
    @SuppressWarnings("PMD.NcssMethodCount")
    @Override
    public boolean equals(final Object o) {
        boolean result = false;

        if (this == o) {
            result = true;
        } else if (o != null && getClass() == o.getClass()) {
            final SwipeLayout that = (SwipeLayout) o;

            result = mLeftSwipeShouldSnapback == that.mLeftSwipeShouldSnapback
                    && mRightSwipeShouldSnapback == that.mRightSwipeShouldSnapback
                    && mIsAnimatingSnap == that.mIsAnimatingSnap
                    && mIsDragging == that.mIsDragging
                    && mIsSettledShut == that.mIsSettledShut
                    && mIsLeftSwipeEnabled == that.mIsLeftSwipeEnabled
                    && mIsRightSwipeEnabled == that.mIsRightSwipeEnabled
                    && (mTopLayer != null ? mTopLayer.equals(that.mTopLayer) : that.mTopLayer == null)
                    && (mBottomLayer != null ? mBottomLayer.equals(that.mBottomLayer) : that.mBottomLayer == null)
                    && (mDragHelper != null ? mDragHelper.equals(that.mDragHelper) : that.mDragHelper == null)
                    && (mVelocityTracker != null ? mVelocityTracker.equals(that.mVelocityTracker)
                    : that.mVelocityTracker == null)
                    && (mLeftButton != null ? mLeftButton.equals(that.mLeftButton) : that.mLeftButton == null)
                    && (mLeftButtonWrapper != null ? mLeftButtonWrapper.equals(that.mLeftButtonWrapper)
                    : that.mLeftButtonWrapper == null)
                    && (mRightButton != null ? mRightButton.equals(that.mRightButton) : that.mRightButton == null)
                    && (mRightButtonWrapper != null ? mRightButtonWrapper.equals(that.mRightButtonWrapper)
                    : that.mRightButtonWrapper == null);
        }

        return result;
    }

    @SuppressWarnings("PMD.NcssMethodCount")
    @Override
    public int hashCode() {
        // Folds the same fields as equals with the multiply-by-31 scheme, nulls as 0 and booleans
        // as 1 or 0, so equal rows hash alike; the flags change during gestures, and so does the
        // hash.
        int result = (mTopLayer != null ? mTopLayer.hashCode() : 0);
        result = 31 * result + (mBottomLayer != null ? mBottomLayer.hashCode() : 0);
        result = 31 * result + (mDragHelper != null ? mDragHelper.hashCode() : 0);
        result = 31 * result + (mVelocityTracker != null ? mVelocityTracker.hashCode() : 0);
        result = 31 * result + (mLeftButton != null ? mLeftButton.hashCode() : 0);
        result = 31 * result + (mLeftButtonWrapper != null ? mLeftButtonWrapper.hashCode() : 0);
        result = 31 * result + (mLeftSwipeShouldSnapback ? 1 : 0);
        result = 31 * result + (mRightButton != null ? mRightButton.hashCode() : 0);
        result = 31 * result + (mRightButtonWrapper != null ? mRightButtonWrapper.hashCode() : 0);
        result = 31 * result + (mRightSwipeShouldSnapback ? 1 : 0);
        result = 31 * result + (mIsAnimatingSnap ? 1 : 0);
        result = 31 * result + (mIsDragging ? 1 : 0);
        result = 31 * result + (mIsSettledShut ? 1 : 0);
        result = 31 * result + (mIsLeftSwipeEnabled ? 1 : 0);
        result = 31 * result + (mIsRightSwipeEnabled ? 1 : 0);
        return result;
    }

    // Turns detector callbacks into listener calls; each does nothing without a listener or when
    // its gesture is disabled.
    private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public void onLongPress(final MotionEvent e) {
            if (mListener != null && mIsLongPressEnabled) {
                showRippleEffect(e.getX(), e.getY());
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

                // The listener runs 150 ms later, after the ripple has started and the haptic
                // feedback has been given.
                mTopLayer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onItemLongClick();
                    }
                }, 150L);
            }
        }

        // A tap left of the top layer lands on the exposed left button and acts like a full left
        // swipe; a tap at or right of its right edge does the same for the right button. A tap on
        // the top layer itself while it is open does nothing. When shut, the first enabled,
        // visible click view whose padded bounds hold the tap is clicked and true is returned;
        // otherwise the tap becomes a ripple and onItemClick.
        @Override
        public boolean onSingleTapUp(final MotionEvent e) {
            boolean result = false;
            if (mListener != null && mIsTapEnabled) {
                if (e.getX() < mTopLayer.getLeft()) {
                    if (!mLeftSwipeShouldSnapback) {
                        slideLeftEdgeToX(mTopLayer.getWidth());
                    } else {
                        slideLeftEdgeToX(0);
                    }
                    mListener.onLeftActionTriggered();
                } else if (e.getX() >= mTopLayer.getRight()) {
                    if (!mRightSwipeShouldSnapback) {
                        slideLeftEdgeToX(-mTopLayer.getWidth());
                    } else {
                        slideLeftEdgeToX(0);
                    }
                    mListener.onRightActionTriggered();
                } else if (!isOpen()) {
                    // HashSet order is unspecified, so when padded bounds overlap, which view gets
                    // the click is not fixed.
                    for (final ClickView clickView : mClickViews) {
                        if (clickView.view.isEnabled() && clickView.view.getVisibility() == View.VISIBLE) {
                            // we egregiously consider padding for this click as part of the view
                            if (viewContainsTouch(clickView.view, clickView.padding, (int) e.getX(), (int) e.getY())) {
                                clickView.view.performClick();
                                result = true;
                                return result;
                            }
                        }
                    }

                    showRippleEffect(e.getX(), e.getY());
                    mListener.onItemClick(e.getX(), e.getY());
                }
            }
            return result;
        }
    };


    // Receives this row's gesture outcomes; getHalfOpenSwipe lets the owner name one row to close
    // when another row is touched.
    public interface ISwipeListener {

        /**
         * Tap on a shut row not taken by a click view, in this layout's coordinates.
         */
        void onItemClick(float x, float y);

        /**
         * Called 150 ms after a long press.
         */
        void onItemLongClick();

        /**
         * Fired when a right swipe passes its thresholds or the exposed right button is tapped,
         * with or without snapback.
         */
        void onRightActionTriggered();

        void onLeftActionTriggered();

        /**
         * Asked on every ACTION_DOWN; a returned row other than this one is slid shut, and null is
         * allowed.
         */
        SwipeLayout getHalfOpenSwipe();

        /**
         * Called once when a drag first moves mostly horizontally.
         */
        void onSwipeStarted();

        /**
         * Called on release only if onSwipeStarted fired for this drag.
         */
        void onSwipeEnded();

        /**
         * Receives this row when it settles half open on a button, and null when a release closes
         * it.
         */
        void onSwipeHalfOpened(SwipeLayout me);
    }

    // Pairs a view inside the top layer with extra pixels of touch area added on each side when
    // onSingleTapUp hit-tests it.
    public static class ClickView {
        View view;
        int padding;

        public ClickView(final View view, final int padding) {
            this.view = view;
            this.padding = padding;
        }
    }

    // Lets the helper move either layer, keeps the two layers in step and decides where a released
    // row comes to rest.
    private ViewDragHelper.Callback mTopLayerDragCallback = new ViewDragHelper.Callback() {
        @Override
        public boolean tryCaptureView(final View child, final int pointerId) {
            // Both layers can be captured, so a drag that starts on an exposed button moves the
            // bottom layer, which onViewPositionChanged mirrors onto the top layer.
            return (child == mTopLayer || (child == mBottomLayer));
        }

        @Override
        public int clampViewPositionHorizontal(final View child, final int left, final int dx) {
            int result = 0;
            // A child resting at left 0 stays put until the finger moves faster than the
            // stickiness limit, so slow drags do not nudge the row.
            if (child.getLeft() == 0 && mVelocityTracker != null
                    && Math.abs(mVelocityTracker.getXVelocity()) < mStickinessVelocityThreshold) {
                return result;
            }

            int maxLeft = 0;
            int minLeft = 0;

            // The top layer may travel one full width toward each enabled side, and a disabled
            // side keeps its limit at 0. For the bottom layer the upper limit is 0 or minus one
            // top width, and the lower limit is minus two left-wrapper widths or minus one top
            // width.
            if (child == mTopLayer) {
                if (mIsLeftSwipeEnabled) {
                    maxLeft = mTopLayer.getWidth();
                }
                if (mIsRightSwipeEnabled) {
                    minLeft = -mTopLayer.getWidth();
                }
            } else if (child == mBottomLayer) {
                if (mIsLeftSwipeEnabled) {
                    maxLeft = 0;
                } else {
                    maxLeft = -mTopLayer.getWidth();
                }
                if (mIsRightSwipeEnabled) {
                    minLeft = -(mLeftButtonWrapper.getWidth() * 2);
                } else {
                    minLeft = -mTopLayer.getWidth();
                }
            }

            // Clamps into minLeft..maxLeft; e.g. a 1080 px top layer with only left swipe enabled
            // has range 0..1080, so a proposed -50 becomes 0 and 1200 becomes 1080.
            if (left > maxLeft) {
                result = maxLeft;
            } else if (left < minLeft) {
                result = minLeft;
            } else {
                result = left;
            }

            return result;
        }

        @Override
        public int getViewHorizontalDragRange(final View child) {
            // The helper uses a nonzero range when checking horizontal touch slop and when timing
            // settle animations.
            return mTopLayer.getWidth();
        }

        @Override
        public void onViewPositionChanged(final View changedView, final int viewLeft, final int viewTop,
                                          final int dx, final int dy) {
            super.onViewPositionChanged(changedView, viewLeft, viewTop, dx, dy);

            if (changedView == mBottomLayer) {
                // keep the top layer offset from the bottom layer by the left button wrapper's width
                final int storedWidth = mTopLayer.getWidth();
                mTopLayer.setLeft(mBottomLayer.getLeft() + mLeftButtonWrapper.getWidth());
                mTopLayer.setRight(mTopLayer.getLeft() + storedWidth);
            }
            // Re-derives the bottom layer from the top layer after every move, whichever layer was
            // captured.
            layoutBottomLayer();
        }

        // Chooses the resting place from the top layer's offset and the release velocity xvel,
        // checking in order: left opened past its threshold while not moving left, moving left
        // from a non-negative offset, right opened past its threshold while not moving right, and
        // anything else, which closes.
        @Override
        public void onViewReleased(final View releasedChild, final float xvel, final float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);

            if (mIsDragging && mListener != null) {
                mListener.onSwipeEnded();
            }

            // Reset before the outcome so the next drag reports onSwipeStarted again.
            mIsDragging = false;

            // left side opened past its threshold?
            if (mTopLayer.getLeft() >= mLeftOpenThreshold && xvel >= 0.0f) {

                // Half open when the release lies within the button width plus slack and was not a
                // fast fling; e.g. with a 200 px button, 40 px slack and an open threshold below
                // 180, a slow release at 180 snaps to 200, while one at 300, or any faster than
                // the action limit, is a full swipe.
                if (mTopLayer.getLeft() <= (mLeftButton.getWidth() + mLeftExtraThreshold)
                    && !(xvel > mActionVelocityThreshold)) { // opened halfway by button
                    slideLeftEdgeToX(mLeftButton.getWidth());
                    if (mListener != null) {
                        mListener.onSwipeHalfOpened(SwipeLayout.this);
                    }
                } else { // swiped completely
                    // Without snapback the row slides fully off; with it, a fling past the snap
                    // limit slides out first and computeScroll brings it back, while a slower one
                    // returns straight to 0. The action fires in all three cases.
                    if (!mLeftSwipeShouldSnapback) {
                        slideLeftEdgeToX(mTopLayer.getWidth());
                    } else {
                        if (xvel > mSnapVelocityThreshold) {
                            mIsAnimatingSnap = true;
                            slideLeftEdgeToX(mTopLayer.getWidth());
                        } else {
                            slideLeftEdgeToX(0);
                        }
                    }

                    if (mListener != null) {
                        mListener.onLeftActionTriggered();
                    }
                }
            } else if (mTopLayer.getLeft() >= 0 && xvel < 0.0f) { // closing
                slideLeftEdgeToX(0);
                if (mListener != null) {
                    mListener.onSwipeHalfOpened(null);
                }
            } else if (mTopLayer.getLeft() < -mRightOpenThreshold && xvel <= 0.0f) {

                // Mirror of the left side with negative offsets, using the velocity's magnitude
                // since it points left.
                if (mTopLayer.getLeft() >= (-mRightButton.getWidth() - mRightExtraThreshold)
                        && !(Math.abs(xvel) > mActionVelocityThreshold)) { // opened halfway by button
                    slideLeftEdgeToX(-mRightButton.getWidth());
                    if (mListener != null) {
                        mListener.onSwipeHalfOpened(SwipeLayout.this);
                    }

                } else { // swiped completely
                    if (!mRightSwipeShouldSnapback) {
                        slideLeftEdgeToX(-mTopLayer.getWidth());
                    } else {
                        if (Math.abs(xvel) > mSnapVelocityThreshold) {
                            mIsAnimatingSnap = true;
                            slideLeftEdgeToX(-mTopLayer.getWidth());
                        } else {
                            slideLeftEdgeToX(0);
                        }
                    }

                    if (mListener != null) {
                        mListener.onRightActionTriggered();
                    }
                }
            } else { // closing
                slideLeftEdgeToX(0);
                if (mListener != null) {
                    mListener.onSwipeHalfOpened(null);
                }
            }
        }
    };
}
