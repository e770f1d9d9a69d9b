/*
 * Builds a feedback form as a support Fragment with a sender spinner, an optional custom email
 * field, an optional tag spinner, a comment box, switches for logs and screenshot, and back and
 * send buttons. Its settings come from the FeedbackManager singleton, which also holds the
 * selected user id that the sender spinner, the email field and sendFeedback all read and write.
 * In dogfood mode with a certain package installed, the sender list is built only after
 * BackgroundQueryProvider calls back onQueryTaskCompleted; in every other case it is built at
 * once. A screenshot of the manager's activity is captured shortly after the view is created, and
 * it can be blurred by BlurBitmapAsyncTask, which answers through onScreenshotBlurred.
 * sendFeedback checks the sender, builds a Feedback, hands it to FeedbackSender and finishes the
 * activity.
 */
package com.yahoo.mobile.client.android.libs.feedback;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.yahoo.mobile.client.android.libs.feedback.data.Feedback;
import com.yahoo.mobile.client.android.libs.feedback.network.FeedbackSender;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UserFeedbackFragment extends Fragment implements OnQueryCompletedListener, OnScreenshotBlurredListener {

    private Spinner  mFromUserSpinner;
    private EditText mEditText;
    private EditText mCustomEmailAddress;

    /**
     * Read by sendFeedback; it is set by the logs switch, or forced to false when the manager
     * turns logs off.
     */
    private boolean  mIncludeLogs = true;
    /**
     * Kept in step with the include-screenshot switch; when false, no bitmap is attached even if
     * one was captured.
     */
    private boolean  mIncludeScreenshot = true;
    /**
     * Null unless the tag spinner is shown and reports a selection; the placeholder at position 0
     * is a selectable item too, so its text can be sent as the tag.
     */
    private String   mTagForFeedback;
    private ImageView mScreenshotImageView;
    /**
     * Unblurred capture; null until the delayed capture runs, and null if the capture fails.
     */
    private Bitmap   mScreenshotBitmap;
    /**
     * Result of the first blur, kept so that turning blur on again shows it without starting
     * another task.
     */
    private Bitmap   mBlurredBitmap;
    private FeedbackManager mFeedbackManager;
    private TextView mUserAnonymousMsg;
    /**
     * Extra sender id from the background query; setUserSpinnerAdapter appends it only in dogfood
     * mode.
     */
    private String   mBackyardId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.feedback_view, container, false);

        // Every setup step below reads the manager, so it has to be fetched first.
        mFeedbackManager = FeedbackManager.getInstance();


        /*Setup UserList from the list from FeedbackManager*/
        mFromUserSpinner = (Spinner)view.findViewById(R.id.by_id);
        mUserAnonymousMsg = (TextView) view.findViewById(R.id.anonymousMsg);

        if (mFeedbackManager.isDogfood()) {
            boolean isDogfoodAppInstalled = Util.doesPackageExist(getActivity(), "com.yahoo.mobile.client.android.yappstore");

            // Only in this branch is the spinner filled later: onQueryTaskCompleted calls
            // setUserSpinnerAdapter, so until then the spinner has no adapter.
            if (isDogfoodAppInstalled) {
                /* Setup Custom Spinner with user ids, and add backyard id when ready */
                BackgroundQueryProvider queryContentProvider = new BackgroundQueryProvider(getActivity(), this);
                queryContentProvider.execute();
            } else {
                setUserSpinnerAdapter();
            }
        } else {
            setUserSpinnerAdapter();
        }

        mCustomEmailAddress = (EditText) view.findViewById(R.id.etEmailId);
        // Validation runs when the field loses focus. A non-empty entry in the visible field is
        // stored as the selected id even when invalid, then coloured green or red, and red also
        // shows a toast. Gaining focus resets the colour to black.
        mCustomEmailAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String emailId = mCustomEmailAddress.getText().toString();
                if (!hasFocus && emailId.length() > 0 && v.getVisibility() == View.VISIBLE) {
                    mFeedbackManager.setSelectedUserId(emailId);

                    if (Util.isValidEmail(emailId)) {
                        mCustomEmailAddress.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                    } else {
                        mCustomEmailAddress.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                        Toast.makeText(
                                getActivity(),
                                getResources().getString(R.string.feedback_enter_valid_email),
                                Toast.LENGTH_LONG).show();
                    }

                } else if (hasFocus) {
                    mCustomEmailAddress
                            .setTextColor(getResources().getColor(android.R.color.black));
                }
            }
        });

        initTags(view);

        mEditText = (EditText)view.findViewById(R.id.comments);

        // Allow to send feedback when "Send" is clicked in IME
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handledEvent = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendFeedback();
                    handledEvent = true;
                }

                return handledEvent;
            }
        });

        RelativeLayout systemInfoCheckLayout = (RelativeLayout) view.findViewById(R.id.includeSystemInfo);

        // The listener is attached before setChecked(true), so the switch and mIncludeLogs agree
        // from the start.
        if (mFeedbackManager.isIncludeLogs()) {
            SwitchCompat includeSystemInfoToggle = (SwitchCompat) systemInfoCheckLayout
                    .findViewById(R.id.settings_toggle);
            includeSystemInfoToggle
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            mIncludeLogs = isChecked;
                        }
                    });

            includeSystemInfoToggle.setChecked(true);
        } else {
            // Logs are off for this app, so the switch is hidden and no logs are sent.
            mIncludeLogs = false;
            systemInfoCheckLayout.setVisibility(View.GONE);
        }

        initScreenShot(view);

        // Back Button
        Button backButton = (Button) view.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // getActivity() is null once the fragment is detached, so a late click does
                // nothing.
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });

        Button sendFeedbackButton = (Button) view.findViewById(R.id.feedback_send_button);
        sendFeedbackButton.setEnabled(true);
        // The send button's background drawable is chosen by the manager.
        sendFeedbackButton.setBackgroundResource(mFeedbackManager.getSendFeedbackButtonBackground());
        sendFeedbackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });

        return view;
    }

    /**
     * Shows the tag spinner only when the manager supplies a non-null, non-empty tag list. The
     * list is copied with the localized placeholder put first, at position 0, which CustomAdapter
     * colours differently. With manager tags [x, y] the spinner holds [placeholder, x, y], and
     * picking index 2 sets mTagForFeedback to y.
     */
    private void initTags(View view) {

        List<String> extraFeedbackTagList = mFeedbackManager.getTagList();

        if (extraFeedbackTagList != null && extraFeedbackTagList.size() > 0) {

            final Spinner feedbackTagSpinner = (Spinner) view.findViewById(R.id.tag_list);
            List<String> feedbackTagList = new ArrayList<>();
            feedbackTagList.add(getResources().getString(R.string.feedback_tag));
            feedbackTagList.addAll(extraFeedbackTagList);

            ArrayAdapter<String> adapter =
                    new CustomAdapter(getActivity(), android.R.layout.simple_spinner_item,
                            feedbackTagList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            feedbackTagSpinner.setAdapter(adapter);
            feedbackTagSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    mTagForFeedback = feedbackTagSpinner.getSelectedItem().toString();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            feedbackTagSpinner.setVisibility(View.VISIBLE);
            view.findViewById(R.id.line2).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing unless the manager enables screenshots, so in that case mScreenshotImageView
     * stays null and later code has to check it.
     */
    private void initScreenShot(View view) {

        if (mFeedbackManager.isEnableScreenshot()) {
            LinearLayout screenshotLayout = (LinearLayout) view.findViewById(R.id.screenshotLayout);
            screenshotLayout.setVisibility(View.VISIBLE);

            final LinearLayout screenshotImageLayout = (LinearLayout) view.findViewById(R.id.screenshotImageLayout);

            // Take Screenshot to include in the feedback
            mScreenshotImageView = (ImageView) view.findViewById(R.id.screenshot);

            // new Handler() binds to the looper of the calling thread, which is the UI thread in
            // onCreateView. The capture therefore runs 100 ms later on that thread and takes the
            // manager's activity, not this fragment's. If the capture fails, takeScreenshot
            // returns null and the preview is cleared.
            Handler uiThreadHandler = new Handler();
            uiThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScreenshotBitmap = takeScreenshot(mFeedbackManager.getActivity());
                    mScreenshotImageView.setImageBitmap(mScreenshotBitmap);
                }
            }, 100);

            RelativeLayout blurscreenshot = (RelativeLayout) view.findViewById(R.id.blurScreenshot);
            final SwitchCompat blurScreenshotToggle = (SwitchCompat) blurscreenshot.findViewById(R.id.settings_toggle);
            // Turning blur on starts a BlurBitmapAsyncTask on the current unblurred bitmap while
            // no blurred copy is cached, and the result arrives in onScreenshotBlurred. Once a
            // blurred copy is cached, it is reused. Turning blur off shows the original bitmap
            // again.
            blurScreenshotToggle
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            if (isChecked) {
                                if (mBlurredBitmap == null) {
                                    BlurBitmapAsyncTask blurBitmapAsyncTask = new BlurBitmapAsyncTask(
                                            mScreenshotBitmap,
                                            UserFeedbackFragment.this);
                                    blurBitmapAsyncTask.execute();
                                } else {
                                    mScreenshotImageView.setImageBitmap(mBlurredBitmap);
                                }
                            } else {
                                mScreenshotImageView.setImageBitmap(mScreenshotBitmap);
                            }
                        }
                    });

            TextView blurScreenshotText = (TextView) blurscreenshot
                    .findViewById(R.id.settings_title);
            blurScreenshotText.setText(getString(R.string.feedback_blur_screenshot));

            RelativeLayout screenshot = (RelativeLayout) view.findViewById(R.id.includeScreenshot);
            final SwitchCompat screenshotToggle = (SwitchCompat) screenshot
                    .findViewById(R.id.settings_toggle);
            TextView screenshotText = (TextView) screenshot
                    .findViewById(R.id.settings_title);
            screenshotText.setText(getString(R.string.feedback_include_screenshot));
            // Besides the flag, this enables or disables the blur switch and shows or hides the
            // preview. Calling setChecked with the state it already has inside the listener does
            // not fire another change.
            screenshotToggle
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            mIncludeScreenshot = isChecked;

                            screenshotToggle.setChecked(isChecked);
                            blurScreenshotToggle.setEnabled(isChecked);

                            if (mIncludeScreenshot) {
                                screenshotImageLayout.setVisibility(View.VISIBLE);
                            } else {
                                screenshotImageLayout.setVisibility(View.GONE);
                            }

                        }
                    });

            // Called after both listeners are attached, so the blur switch and the preview follow
            // this initial state.
            screenshotToggle.setChecked(true);
        }
    }

    /**
     * When the custom email field is visible, its text first replaces the selected id. An empty
     * id, or an invalid address typed in the custom field, shows a toast and keeps the form open.
     * Ids picked from the spinner get no format check, so the anonymous label passes. In all other
     * cases it builds the Feedback, sends it and finishes the activity without waiting for the
     * result.
     */
    private void sendFeedback() {

        if (mCustomEmailAddress.getVisibility() == View.VISIBLE) {
            mFeedbackManager.setSelectedUserId(mCustomEmailAddress.getText().toString());
        }

        String emailAddress = mFeedbackManager.getSelectedUserId();

        if (TextUtils.isEmpty(emailAddress)) {
            Toast.makeText(
                    getActivity(),
                    getResources().getString(R.string.feedback_enter_valid_email),
                    Toast.LENGTH_LONG).show();
        } else if (mCustomEmailAddress.getVisibility() == View.VISIBLE && !Util.isValidEmail(emailAddress)) {
            Toast.makeText(
                    getActivity(),
                    getResources().getString(R.string.feedback_enter_valid_email),
                    Toast.LENGTH_LONG).show();
        } else {

            /*Accumulate all the feedback info and send the feedback*/

            String description = mEditText.getText().toString(); // Description text

            Bitmap screenshot = null;
            // The screenshot is taken from what the ImageView shows, so the blurred image is sent
            // when blur is on. It is null if the delayed capture has not run yet, and there is no
            // ImageView when screenshots are off.
            Drawable screenShotDrawable = mScreenshotImageView == null ? null : mScreenshotImageView.getDrawable();

            // instanceof is false for null, so no screenshot is attached when the preview holds no
            // bitmap.
            if (mIncludeScreenshot && 
                    screenShotDrawable instanceof BitmapDrawable) {
                screenshot = ((BitmapDrawable) screenShotDrawable).getBitmap();
            }

            Feedback feedback = new Feedback.FeedbackBuilder(
                    mFeedbackManager.getProductId())
                    .includeLogs(mIncludeLogs)
                    .setDescription(description)
                    .setScreenshot(screenshot)
                    .setEmail(mFeedbackManager.getSelectedUserId())
                    .setTags(mTagForFeedback)
                    .setCustomFields(mFeedbackManager.getCustomFields())
                    .build();

            // The toasts use the manager's activity rather than getActivity(), because this
            // fragment's activity is finished just below without waiting for the result.
            // runOnUiThread lets the callback arrive on any thread.
            FeedbackSender.FeedbackSenderCallback callback = new FeedbackSender.FeedbackSenderCallback() {

                @Override
                public void onSuccess() {

                    final Activity activity = FeedbackManager.getInstance().getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                Toast.makeText(
                                        activity.getApplicationContext(),
                                        activity.getResources().getString(R.string.feedback_thanks),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                @Override
                public void onError() {

                    final Activity activity = FeedbackManager.getInstance().getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                Toast.makeText(
                                        activity.getApplicationContext(),
                                        activity.getResources().getString(R.string.feedback_error),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            };

            // An IOException is only logged; the activity still finishes and the user sees no
            // toast.
            try {
                Log.i("UseFeedbackFragment", feedback.toString());
                FeedbackSender.sendFeedback(getActivity(), feedback, callback);
            } catch (IOException e) {
                Log.e("UseFeedbackFragment",
                        "Exception while sending feedback. Message - " + e.getMessage());
            }

            // Closing the feedback window
            getActivity().finish();
        }
    }

    /**
     * Copies the decor view's drawing cache into a new bitmap so the copy stays valid after
     * destroyDrawingCache. Returns null when the activity, its window or its decor view is
     * missing, or when the cache bitmap is null or recycled.
     */
    private Bitmap takeScreenshot(Activity activity) {  
        Bitmap takenScreenshot = null;
        if (activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null) {
            View userView = activity.getWindow().getDecorView(); //root screen
            userView.setDrawingCacheEnabled(true); //turns on bitmap cache

            userView.buildDrawingCache(); //creates a bitmap of the cached image

            Bitmap inMemoryScreenshot = userView.getDrawingCache();

            if (inMemoryScreenshot != null && !inMemoryScreenshot.isRecycled()) {
                takenScreenshot = Bitmap.createBitmap(inMemoryScreenshot);
            }
            
            userView.destroyDrawingCache(); 
        }
        
        return takenScreenshot;
    }

    /**
     * Builds the sender list from a copy of the manager's user list, so the manager's list is left
     * unchanged. It appends mBackyardId in dogfood mode, then the anonymous label, then the custom
     * email label. The listener finds these two labels by position from the end. For example,
     * users [a, b] plus id c give [a, b, c, anonymous, custom] with count 5, so index 4 shows the
     * email field and index 3 shows the anonymous message. A later call from onQueryTaskCompleted
     * replaces both the adapter and the listener.
     */
    private void setUserSpinnerAdapter() {

        List<String> userList = mFeedbackManager.getUserList();
        List<String> copyUserList = null;

        if (userList != null && userList.size() > 0) {
            copyUserList = new ArrayList<>(userList);
        } else {
            copyUserList = new ArrayList<>();
        }

        if (mFeedbackManager.isDogfood() && !TextUtils.isEmpty(mBackyardId)) {
            copyUserList.add(mBackyardId);
        }

        Resources resources = getResources();
        if (resources != null) {
            copyUserList.add(resources.getString(R.string.feedback_anonymous));
            copyUserList.add(resources.getString(R.string.feedback_option_custom_email));
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, copyUserList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mFromUserSpinner.setAdapter(adapter);

        mFromUserSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                String fromUser = null;
                int count = adapter.getCount();

                // For custom email, fromUser stays null here; the id is taken from the field when
                // it loses focus or in sendFeedback.
                if (position == count - 1) {
                    mCustomEmailAddress.setVisibility(View.VISIBLE);
                    mCustomEmailAddress.requestFocus();
                    mUserAnonymousMsg.setVisibility(View.GONE);
                } else if (position == count - 2) {
                    mUserAnonymousMsg.setVisibility(View.VISIBLE);
                    mCustomEmailAddress.setVisibility(View.GONE);
                    // The anonymous choice is stored as the localized label text itself, which is
                    // then sent as the email.
                    fromUser = getResources().getString(R.string.feedback_anonymous);
                } else {
                    mUserAnonymousMsg.setVisibility(View.GONE);
                    mCustomEmailAddress.setVisibility(View.GONE);
                    fromUser = mFromUserSpinner.getSelectedItem().toString();
                }

                mFeedbackManager.setSelectedUserId(fromUser);

                // Outside the custom email case, this overwrites the id set just above with the
                // spinner's displayed text.
                Object selectedItem = mFromUserSpinner.getSelectedItem();
                if (position != count - 1 && selectedItem != null && selectedItem instanceof String) {
                    fromUser = (String) selectedItem;
                    mFeedbackManager.setSelectedUserId(fromUser);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void onScreenshotBlurred(Bitmap blurredBitmap) {
        // With screenshots off there is no preview, and the blurred bitmap is dropped.
        if (mScreenshotImageView != null) {
            mBlurredBitmap = blurredBitmap;
            mScreenshotImageView.setImageBitmap(blurredBitmap);
        }
    }

    @Override
    public void onQueryTaskCompleted(String username) {
        // An empty username leaves mBackyardId unchanged, but the spinner is built either way.
        if (!TextUtils.isEmpty(username)) {
            mBackyardId = username;
        }
        setUserSpinnerAdapter();
    }

    /**
     * Colours only position 0, the tag placeholder, with text_color in the closed spinner view;
     * the rows of the drop-down use ArrayAdapter's default getDropDownView.
     */
    private static class CustomAdapter extends ArrayAdapter<String> {

        public CustomAdapter(Context context, int resource, List<String> objects) {

            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = super.getView(position, convertView, parent);

            if (position == 0) {
                ((TextView) v.findViewById(android.R.id.text1)).setTextColor(getContext()
                        .getResources().getColor(R.color.text_color));
            }

            return v;
        }
    }
}
