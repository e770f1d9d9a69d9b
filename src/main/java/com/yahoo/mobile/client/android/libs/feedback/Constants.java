package com.yahoo.mobile.client.android.libs.feedback;

/**
 * A class used for declaring application-wide constants.
 */

public final class Constants {
    /**
     * Compared, ignoring case, with Activity.getLocalClassName() so the feedback screen itself is
     * never tracked.
     */
    public static String FEEDBACK_SDK_ACTIVITY =
            "com.yahoo.mobile.client.android.libs.feedback." +
                    "UserFeedbackActivity";

}
