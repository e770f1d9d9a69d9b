/*
 * Shows a three-button dialog (positive, neutral, negative) on the parent's titled, messaged
 * builder and routes each tap to the matching method of a listener resolved in onCreateDialog.
 * Labels come from the "posBtnTxt", "neuBtnTxt" and "negBtnTxt" arguments. When these are empty,
 * the fallbacks are R.string.yes, R.string.no and the platform Cancel, so with default labels the
 * neutral button carries the "no" answer. Every tap calls the listener, if there is one, and then
 * dismisses the dialog.
 */
package com.yahoo.widget.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.yahoo.mobile.client.android.fuji.R;
import com.yahoo.mobile.client.share.util.Util;

public class GenericConfirmationWithNeutralButtonDialogFragment extends GenericNotificationDialogFragment {
    /**
     * Kept apart from the parent's private listener, which this class never fills because it
     * replaces onCreateDialog without calling super.
     */
    private ConfirmationWithNeutralButtonDialogActionListener mListener;

    public interface ConfirmationWithNeutralButtonDialogActionListener {
        void onOk();
        void onCancel();
        void onNeutral();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // May be null, which is why each button handler checks before calling.
        mListener = hostListener(ConfirmationWithNeutralButtonDialogActionListener.class);
        Bundle arguments = getArguments();
        String okBtnText = arguments.getString("posBtnTxt");
        if (Util.isEmpty(okBtnText)) {
            okBtnText = mAppContext.getString(R.string.yes);
        }
        String neutralBtnText = arguments.getString("neuBtnTxt");
        if (Util.isEmpty(neutralBtnText)) {
            // The neutral button, not the negative one, gets the "no" default, which leaves the
            // negative role for Cancel.
            neutralBtnText = mAppContext.getString(R.string.no);
        }
        String cancelBtnText = arguments.getString("negBtnTxt");
        if (Util.isEmpty(cancelBtnText)) {
            cancelBtnText = mAppContext.getString(android.R.string.cancel);
        }

        // AlertDialog positions buttons by their role, not by the order of these calls, so the
        // neutral button is set last without changing the layout.
        return getGenericDialogBuilder()
                .setPositiveButton(okBtnText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onOk();
                        }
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
                }).setNeutralButton(neutralBtnText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onNeutral();
                        }
                        // Dismissal follows the callback; the state-loss variant keeps a late tap
                        // from throwing after state is saved.
                        dismissAllowingStateLoss();
                    }
                }).create();
    }
}
