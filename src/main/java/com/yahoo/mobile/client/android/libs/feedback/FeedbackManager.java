package com.yahoo.mobile.client.android.libs.feedback;

import android.app.Activity;
import android.content.Intent;

import com.yahoo.mobile.client.share.logging.Log;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Singleton class, main access to the Feedback library
 * </p>
 *
 * How to use it :
 * <ol>
 * <li>
 * {@code FeedbackManager.getInstance()}
 * </li>
 * <li>
 * {@code FeedbackManager.attachActivity(activity, true, productId)}
 * </li>
 * <ul> <strong>For third party developers : </strong>
 * <li>
 * {@code FeedbackManager.setIncludeLogs(false)}
 * set to false. By default, it is set to true
 * </li>
 * </ul>
 * </ol>
 *
 */
public class FeedbackManager {

    /**
     * Lock object used only to guard singleton creation.
     */
    private static final Object MUTEX = new Object();

    private static FeedbackManager sInstance = null;

    // Shows the UI of the FeedbackManager at first
    private boolean mShowUI;

    private boolean mIncludeLogs = true;

    private String mProductId;

    private List<String> mUserList;

    /**
     * Variable used to keep the selected user when returning to the feedback activity
     */
    private String mSelectedUserId;

    private List<String> mTagList;

    private boolean mIsEnableScreenshot;

    private Map<String, Object> mCustomFields;

    /**
     * allow to indicate whether the app is in development/dogfood version
     * default false for production
     */
    private boolean mIsDogfood = false;

    /**
     * stores the background color of the feedback header
     */
    private int mFeedbackHeaderBackgroundColor = -1;

    /**
     * stores the resource of the background of the send feedback button
     */
    private int mSendFeedbackButtonBackground = -1;

    /**
     * stores the style to be used in the feedback activity
     */
    private int mFeedbackCommonTheme = -1;

    /**
     * Keep the number of activities receiving the FeedbackManager instance
     */
    private int mCount;

    /**
     * Keeps the current activity that has attach the FeedbackManager UI
     */
    private WeakReference<Activity> mActivity;

    /**
     * Controller for the floating feedback button
     *
     */
    private FeedbackButtonController mController = new FeedbackButtonController();

    /**
     * The UI is shown by default until an attach call says otherwise.
     */
    private FeedbackManager() {
        mCount = 0;
        mShowUI = true;
    }

    /**
     * Get instance of the manager, this singleton will contain
     * all the information of the Feedback
     * It is the entry point to the Feedback UI
     * @return FeedbackManager singleton
     */
    public static FeedbackManager getInstance() {
        // Double-checked locking. sInstance is not volatile, and the lock only serialises
        // creation.
        if (sInstance == null) {
            synchronized (MUTEX) {
                if (sInstance == null) {
                    sInstance = new FeedbackManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * WARNING TO THIRD PARTY APP DEVELOPERS !!
     *
     * You are strongly urged to follow guidelines in the User Data Policy
     *
     * It's highly discouraged to collect user data without it knowledge its consent
     *
     *============================================================================================
     * Attaches the initial activity to the button and the stack of activities that
     * might contain
     * the code that implements this Feedback UI
     * Also adds any necessary listeners for the button
     * @param activity Current activity that wants to attach to the FeedbackManager
     * @param showUI It will create a floating button that allows the user to access
     * the feedback screen
     * @param productId
     */
    public void attachActivity(Activity activity, boolean showUI, String productId) {
        // Only the latest attached activity is kept, weakly, so a destroyed activity is not
        // retained.
        mActivity = new WeakReference<Activity>(activity);
        mProductId = productId;
        mShowUI = showUI;
        // Only attaches that show the UI are counted; getCount() == 0 is what triggers the first
        // button creation.
        if (showUI) {
            mController.startController(activity, true);
            Log.i("FeedbackManager", "Attached : " + activity);
            // The count is never decremented here, including on detach.
            mCount++;
        }
    }

    /**
     * Detaches the activity from the current activity, it will switch
     * the button to be attached in the latest activity that was on the stack
     * @param activity the activity getting detach from the FeedbackManager
     */
    public void detachActivity(Activity activity) {
        // Uses the showUI value from the most recent attach, not the one this activity was
        // attached with.
        if (mShowUI) {
            mController.startController(activity, false);
        }
    }

    /**
     * Starts the UserFeedbackActivity
     */
    public void startFeedback() {
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, UserFeedbackActivity.class);
            // Request code 0; the result goes to the attached activity.
            activity.startActivityForResult(intent, 0);
        }
    }

    /**
     * @return gets the current activity that invoked the FeedbackManager
     */
    public Activity getActivity() {
        // Null when nothing has been attached yet or the activity has been collected.
        return ((mActivity == null) ? null : mActivity.get());
    }

    /**
     * @return gets the product id
     */
    public String getProductId() {
        return mProductId;
    }

    /**
     * Get number of activities attached to the Feedback Button
     * @return  int
     */
    public int getCount() {
        return mCount;
    }

    /**
     * Set selected user id
     */
    public void setSelectedUserId(String selectedUserId) {
        mSelectedUserId = selectedUserId;
    }

    public String getSelectedUserId() {
        return mSelectedUserId;
    }

    /**
     * Set user id list
     */
    public void setUserList(List<String> userList) {
        mUserList = Util.getValidList(userList);
    }

    public List<String> getUserList() {
        return mUserList;
    }

    public List<String> getTagList() {
        return mTagList;
    }

    /**
     * @param tagList
     */
    public void setTagList(List<String> tagList) {
        mTagList = Util.getValidList(tagList);
    }

    /**
     * Enable attach screenshot in feedback
     * @param isEnableScreenshot
     */
    public void setEnableScreenshot(boolean isEnableScreenshot) {
        mIsEnableScreenshot = isEnableScreenshot;
    }

    public boolean isEnableScreenshot() {
        return mIsEnableScreenshot;
    }

    public void setIsDogfood(boolean isDogfood) {
        mIsDogfood = isDogfood;
    }

    public boolean isDogfood() {
        return mIsDogfood;
    }

    public int getSendFeedbackButtonBackground() {
        // -1 means no custom background, so the library drawable is used.
        return mSendFeedbackButtonBackground == -1 ? R.drawable.feedback_btn_bg : mSendFeedbackButtonBackground;
    }

    public Map<String, Object> getCustomFields() {
        return mCustomFields;
    }

    /**
     * Sets if the application provided logs will be included in
     * the feedback
     */
    public void setIncludeLogs(boolean includeLogs) {
        mIncludeLogs = includeLogs;
    }

    public boolean isIncludeLogs() { return mIncludeLogs; }
}
