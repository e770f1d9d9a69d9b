/*
 * Shows a spinner drawable in a themed dialog. The static show method builds, configures and shows
 * it, and the spinner runs only while the dialog is started.
 */
package com.yahoo.mobile.client.share.activity.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ImageView;

import com.yahoo.mobile.client.android.libs.account.R;

/**
 * A spinner shown over the screen while an account request runs.
 */
public class AccountProgressDialog extends Dialog {

    private final FujiProgressDrawable mSpinner;

    private AccountProgressDialog(Context context) {
        super(context, R.style.Theme_Account_Dialog);
        mSpinner = new FujiProgressDrawable(context);
        ImageView view = new ImageView(context);
        view.setImageDrawable(mSpinner);
        setContentView(view);
    }

    /** Shows a new spinner dialog */
    public static AccountProgressDialog show(Context context, boolean cancelable,
            DialogInterface.OnCancelListener cancelListener) {
        AccountProgressDialog dialog = new AccountProgressDialog(context);
        // Cancelable and the cancel listener are set before the dialog is shown.
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mSpinner.start();
    }

    @Override
    protected void onStop() {
        // The spinner is stopped before the dialog's own stop, mirroring onStart, which starts it
        // after.
        mSpinner.stop();
        super.onStop();
    }
}
