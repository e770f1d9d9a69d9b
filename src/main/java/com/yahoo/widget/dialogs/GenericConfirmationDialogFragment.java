/*
 * Shows a two-button confirmation dialog that reuses the parent's titled, messaged builder and
 * reports OK or Cancel taps to a listener looked up when the dialog is created. The button labels
 * come from the "posBtnTxt" and "negBtnTxt" arguments, and the platform OK/Cancel strings are used
 * when those are empty. A listener that also implements the dismiss-aware subinterface is told on
 * every dismissal, so a button tap reaches it as onOk or onCancel followed by onDismiss.
 */
package com.yahoo.widget.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.yahoo.mobile.client.share.util.Util;

public class GenericConfirmationDialogFragment extends GenericNotificationDialogFragment {

    /**
     * Assigned only in onCreateDialog and null-checked before each callback, since the lookup can
     * leave it null.
     */
    private ConfirmationDialogActionListener mListener;

    public interface ConfirmationDialogActionListener {
        void onOk();

        void onCancel();
    }

    public interface ConfirmationDialogWithDismissListener extends ConfirmationDialogActionListener {
        /**
         * Callback onDismiss - No interaction
         */
        void onDismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // instanceof is false for null, so a missing listener is skipped without a separate check.
        if (mListener instanceof ConfirmationDialogWithDismissListener) {
            ((ConfirmationDialogWithDismissListener) mListener).onDismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This field is separate from the parent's private listener, which stays unset because
        // super.onCreateDialog is never called.
        mListener = hostListener(ConfirmationDialogActionListener.class);
        Bundle arguments = getArguments();
        String okBtnText = arguments.getString("posBtnTxt");
        // An empty argument falls back to the platform's localized "OK" label.
        if (Util.isEmpty(okBtnText)) {
            okBtnText = mAppContext.getString(android.R.string.ok);
        }
        String cancelBtnText = arguments.getString("negBtnTxt");
        if (Util.isEmpty(cancelBtnText)) {
            cancelBtnText = mAppContext.getString(android.R.string.cancel);
        }

        return getGenericDialogBuilder()
                .setPositiveButton(okBtnText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onOk();
                        }
                        // Dismissing after the callback lets the listener act first, and the
                        // state-loss variant avoids an exception when the tap lands after the host
                        // saved its state.
                        dismissAllowingStateLoss();
                    }
                })
                .setNegativeButton(cancelBtnText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onCancel();
                        }
                        dismissAllowingStateLoss();
                    }
                }).create();
    }

}
