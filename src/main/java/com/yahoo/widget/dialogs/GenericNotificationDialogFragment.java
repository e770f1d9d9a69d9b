/*
 * Shows a one-button notice dialog that calls the host's onOk listener and then closes. It is also
 * the base for the confirmation dialogs, which build on its package-private builder for the shared
 * style, title ("argsTitle") and message ("argsMessage"). Subclasses replace onCreateDialog, so
 * this class's listener is set only when it is shown directly.
 */
package com.yahoo.widget.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.yahoo.mobile.client.android.fuji.R;

public class GenericNotificationDialogFragment extends BaseDialogFragment {

    /**
     * Private and filled only here; subclasses keep their own listener fields.
     */
    private NotificationDialogActionListener mListener;

    public interface NotificationDialogActionListener {
        void onOk();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mListener = hostListener(NotificationDialogActionListener.class);
        return getGenericDialogBuilder()
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mListener != null) {
                                    mListener.onOk();
                                }
                                // Dismissing after the callback lets the host react first, and the
                                // state-loss variant tolerates a tap after state is saved.
                                dismissAllowingStateLoss();
                            }
                        }).create();
    }

    /* package */ AlertDialog.Builder getGenericDialogBuilder() {
        // Builds a new builder on each call and reads the fragment arguments, so those must be set
        // before the dialog is created.
        return new AlertDialog.Builder(getActivity(), R.style.fuji_AlertDialogStyle)
                .setTitle(getArguments().getString("argsTitle"))
                .setMessage(getArguments().getString("argsMessage"));
    }

}
