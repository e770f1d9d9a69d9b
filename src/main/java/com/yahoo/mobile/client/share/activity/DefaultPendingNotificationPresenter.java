/*
 * Shows pending account notifications as a multi-line snackbar with a fixed style, through the
 * snackbar library's SnackbarManager. Dismissal acts on whichever snackbar that manager currently
 * holds.
 */
package com.yahoo.mobile.client.share.activity;

import android.app.Activity;
import android.view.View;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.yahoo.mobile.client.android.libs.account.R;
import com.yahoo.mobile.client.share.account.PendingNotificationPresenter;

public class DefaultPendingNotificationPresenter implements PendingNotificationPresenter {

    @Override
    public void displayPendingNotification(Activity currentActivity, String message,
        final ActionListener actionsListener) {
        showDefaultSnackbar(currentActivity, message, actionsListener);
    }

    @Override
    public void dismissPendingNotification() {
        // The manager's current snackbar is null when none is showing; animation(false) removes it
        // at once.
        if (SnackbarManager.getCurrentSnackbar() != null) {
            SnackbarManager.getCurrentSnackbar().animation(false).dismiss();
        }
    }

    private void showDefaultSnackbar(Activity activity, String message, final ActionListener actionListener) {
        // 60000L milliseconds keeps the snackbar up for one minute unless it is dismissed sooner.
        Snackbar snackbar = Snackbar.with(activity).text(message).duration(60000L)
            .backgroundDrawable(R.drawable.yahoo_account_fuji_gradient_blue)
            .textColorResource(R.color.account_snackbar_text).type(SnackbarType.MULTI_LINE);
        // A tap anywhere on the snackbar calls onAction, so actionListener must be non-null.
        snackbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onAction();
            }
        });
        SnackbarManager.show(snackbar);
    }
}
