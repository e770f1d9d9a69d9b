package com.yahoo.mobile.client.share.account;

import android.app.Activity;

/**
 * Shows a pending account notification inside the app.
 */
public interface PendingNotificationPresenter {

    /** Called when the user acts on the displayed notification */
    interface ActionListener {
        void onAction();
    }

    /**
     * currentActivity hosts the display, and actionListener runs when the user acts on it.
     */
    void displayPendingNotification(Activity currentActivity, String message, ActionListener actionListener);

    void dismissPendingNotification();
}
