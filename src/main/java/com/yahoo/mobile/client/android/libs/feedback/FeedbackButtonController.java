package com.yahoo.mobile.client.android.libs.feedback;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.yahoo.mobile.client.share.logging.Log;

import java.lang.ref.WeakReference;

/**
 * Class responsible for handling the button of the
 * {@link FeedbackManager}, it contains a button attached
 * to the top of the screen and gives the user the ability to
 * move the button around and control the feedback flow.
 *
 */
public class FeedbackButtonController {
	private final static String LOG_TAG = FeedbackButtonController.class.getSimpleName();

	private Rect mFeedbackButtonBoundariesRect;

    // Variables to handle the button of the Feedback
    private FrameLayout mFrameLayout;
    private ImageButton mFeedbackButton;
    private GestureDetector mGestureDetector;

    private int mCustomBarHeight;

    FeedbackButtonController() {

    }


    public void startController(Activity activity, boolean showOrHide) {
    	startController(activity, showOrHide, 0);
    }

    /**
     * Starts the controller to show the Feedback UI around the screen
     * @param activity
     * @param showOrHide
     * @param actionBarHeight if user has an action bar set it, or 0 if no action bar in use
     */
    public void startController(Activity activity, boolean showOrHide, int actionBarHeight) {
        // The button is created only before the first attach is counted; later attaches reuse the
        // existing layout, and showFloatingButton recreates it if a hide cleared it.
        if (FeedbackManager.getInstance().getCount() == 0) {
            createAndControlButton(activity);
        }

        // Runs on every call, so the bar height used by the drag limits always comes from the
        // latest call.
        showOrHideButton(activity, showOrHide, actionBarHeight);
    }

    /**
     * Show or hide the Feedback button
     *
     * @param activity
     * @param showOrHide
     */
    public void showOrHideButton(Activity activity, boolean showOrHide, int actionBarHeight) {
    	mCustomBarHeight = actionBarHeight;

        if (showOrHide) {
            showFloatingButton(activity);
        } else {
            hideFloatingButton(activity);
        }
    }

    /**
     * Create the button and control the movements and the actions
     *
     * @param activity
     */
    private void createAndControlButton(Activity activity) {
        createLayout(activity);
    }

    /**
     * Calculate button move up-down boundaries
     * @param activity
     * @param screenBounds
     * @param buttonBounds
     */
    private void calculateFeedbackControllerButtonBoundaries(
            Activity activity, Rect screenBounds, Rect buttonBounds) {

    	// Null means the layout was cleaned up after the measuring runnable was posted, so there
    	// is nothing to update.
    	if (mFeedbackButtonBoundariesRect == null) {
    		return;
    	}

        // Width and Height of the device
        int screenWidth = screenBounds.right - screenBounds.left;
        int screenHeight = (screenBounds.bottom - screenBounds.top);

        // Calculate width and height of the button
        int buttonWidth = (buttonBounds.right - buttonBounds.left);
        int buttonHeight = (buttonBounds.bottom - buttonBounds.top);

        Resources resources = activity.getResources();
        // Each lookup falls back to 0 when the platform dimension is missing, so an unknown bar
        // just widens the range.
        int actionBarHeight = getIdentifierHeight(resources, "action_bar_default_height");
        int statusBarHeight = getIdentifierHeight(resources, "status_bar_height");
        int navigationBarHeight = getIdentifierHeight(resources, "navigation_bar_height");

        // Set button boundaries taking into consideration the height and width of the button
        mFeedbackButtonBoundariesRect.left = -(buttonWidth / 2);
        mFeedbackButtonBoundariesRect.top = actionBarHeight - (buttonHeight / 2);
        mFeedbackButtonBoundariesRect.right = screenWidth - (buttonWidth / 2);
        // The bottom limit also subtracts the status and navigation bars, since the decor view
        // bounds include them.
        mFeedbackButtonBoundariesRect.bottom = screenHeight - (buttonHeight / 2) -
            statusBarHeight - navigationBarHeight;
    }

    /**
     * Any lookup failure, including an unknown resource id, yields 0 instead of an exception.
     */
    private static int getIdentifierHeight(Resources resources, String identifier) {
    	int height = 0;
    	try {
    		height = resources.getDimensionPixelSize(getIdentifier(resources, identifier));
    	} catch (Exception e) {}
    	return height;
    }

    private static int getIdentifier(Resources resources, String identifier) {
    	return resources.getIdentifier(identifier, "dimen", "android");
    }

    /**
     * Create layout where the controlled button will exist
     *
     * @param activity
     */
    private void createLayout(Activity activity) {
        // Inflated without attaching to the content view; showFloatingButton adds it explicitly.
        mFrameLayout = (FrameLayout) activity.getLayoutInflater().inflate(
                R.layout.feedback_button_layout, getRootViewGroup(activity), false);
        mFeedbackButton = (ImageButton) mFrameLayout.findViewById(R.id.feedback_round_button);

        mFeedbackButton.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent motion) {
                boolean handledClick = true;

                // Every event goes to the gesture detector first, so a tap is still recognised
                // while drag handling runs below.
                mGestureDetector.onTouchEvent(motion);

                // Returning true for DOWN is what makes the view receive the following MOVE and UP
                // events.
                switch (motion.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The drag is anchored at the button and finger positions on DOWN. Raw
                        // coordinates keep the delta independent of the button's own movement.
                        initialX = (int) mFeedbackButton.getX();
                        initialY = (int) mFeedbackButton.getY();
                        initialTouchX = motion.getRawX();
                        initialTouchY = motion.getRawY();
                        mFeedbackButton.setSelected(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int deltaX = (int) (motion.getRawX() - initialTouchX);
                        int deltaY = (int) (motion.getRawY() - initialTouchY);
                        int newPosY = initialY + deltaY;
                        int newPosX = initialX + deltaX;

                        // Update position if it is inside boundaries
                        if (newPosY >= (mCustomBarHeight / 2) - mFeedbackButtonBoundariesRect.top &&
                                newPosY <= mFeedbackButtonBoundariesRect.bottom) {
                            mFeedbackButton.setY(newPosY);
                        }

                        if (mFeedbackButtonBoundariesRect.left <= newPosX &&
                                newPosX <= mFeedbackButtonBoundariesRect.right) {
                            mFeedbackButton.setX(newPosX);
                        }

                        // MOVE is reported as not handled.
                        handledClick = false;
                        break;
                    case MotionEvent.ACTION_UP:
                        mFeedbackButton.setSelected(false);
                        break;
                    default:
                        handledClick = false;
                }

                return handledClick;
            }
        });

        // Assigned after the listener is set, but the listener reads it only when a touch arrives,
        // so it is non-null by then.
        mGestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                FeedbackManager.getInstance().startFeedback();
                return true;
            }
        });

        // Stays all zeros until the posted runnable runs after layout.
        mFeedbackButtonBoundariesRect = new Rect();

        // Posted so that measuring happens after the button has been laid out and has real global
        // bounds.
        mFeedbackButton
                .post(new CalculateScreenDimensionRunnable(activity, mFeedbackButton, this));
    }

    /**
     * Clear all the layout related information when the button is not being used
     */
    private void cleanupLayout() {
        mFeedbackButton.setOnTouchListener(null);
        // The frame layout must already be removed from the root; hideFloatingButton does that
        // first.
        mFrameLayout.removeView(mFeedbackButton);

        mFeedbackButton = null;
        mFrameLayout = null;
        mGestureDetector = null;
        mFeedbackButtonBoundariesRect = null;
    }

    private ViewGroup getRootViewGroup(Activity activity) {
    	return (ViewGroup) activity.findViewById(android.R.id.content);
    }

    /**
     * Show the button of the Feedback
     * it will add the button to the main view
     * @param activity
     */
    private void showFloatingButton(Activity activity) {
		// Exceptions are logged rather than thrown, so callers in lifecycle methods are not
		// interrupted.
		try {
			if (mFrameLayout == null) {
				createLayout(activity);
			}
			getRootViewGroup(activity).addView(mFrameLayout);
		} catch (Exception e) {
			Log.e(LOG_TAG, e);
		}
    }

    /**
     * Hides the button from the main view and clears all
     * resources previously allocated to the button
     * @param activity
     */
    private void hideFloatingButton(Activity activity) {
		try {
			// If there is no current layout, the cleanup below throws and the exception is logged.
			getRootViewGroup(activity).removeView(mFrameLayout);
			cleanupLayout();
		} catch (Exception e) {
			Log.e(LOG_TAG, e);
		}
    }

    /**
     * Holds weak references only, so a pending post cannot keep a finished activity or its views
     * alive.
     */
    private static class CalculateScreenDimensionRunnable implements Runnable {
        private WeakReference<Activity> activityWeakReference;
        private WeakReference<ImageButton> buttonWeakReference;
        private WeakReference<FeedbackButtonController> feedbackButtonControllerWeakReference;

        public CalculateScreenDimensionRunnable(Activity activity, ImageButton button,
                FeedbackButtonController feedbackButtonController) {
            activityWeakReference = new WeakReference<Activity>(activity);
            buttonWeakReference = new WeakReference<ImageButton>(button);
            feedbackButtonControllerWeakReference = new WeakReference<FeedbackButtonController>(
                    feedbackButtonController);
        }

		@Override
        public void run() {
            Activity activity = activityWeakReference.get();
            ImageButton button = buttonWeakReference.get();
            FeedbackButtonController feedbackButtonController = feedbackButtonControllerWeakReference
                    .get();

            // If any of the three has been collected, the limits are left as they are.
            if (activity != null && button != null && feedbackButtonController != null) {
                // Find out the screen size
                Rect screenBounds = new Rect();
                // The decor view's visible rect is used as the screen size.
                activity.getWindow().getDecorView().getGlobalVisibleRect(screenBounds);

                // Find out button boundaries
                Rect buttonBounds = new Rect();
                button.getGlobalVisibleRect(buttonBounds);

                feedbackButtonController
                        .calculateFeedbackControllerButtonBoundaries(
                                activity, screenBounds, buttonBounds);
            }
        }
    }
}
