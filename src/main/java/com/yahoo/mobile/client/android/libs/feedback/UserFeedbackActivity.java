/*
 * Shows the feedback screen, inflating its whole content from the activity_feedback layout, when
 * the manager's startFeedback launches it for a result.
 */
package com.yahoo.mobile.client.android.libs.feedback;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Activity that shows the feedback screen
 *
 */
public class UserFeedbackActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView so that the base activity initialises first.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
    }
}
