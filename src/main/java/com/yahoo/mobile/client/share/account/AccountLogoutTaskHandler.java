/*
 * Runs a sign-out for one user from an Activity and reacts to the server's answer. executeTask
 * builds an AccountLogoutTask with the package name as app id and a LogoutPostBody, shows a
 * progress dialog and runs the task on the thread pool, with this object as its Listener. Success
 * and any unhandled failure code call onComplete and then sign the user out locally. Code 428
 * opens a dialog whose remove button reruns the task with deleteApp set to true, 500 and 2308 show
 * an unable-to-sign-out message, and 4002 shows a network authentication dialog. A sign-out reason
 * of 0 chooses signoutFromDevice and the remove-account event, while any other reason uses
 * signOut.
 */
package com.yahoo.mobile.client.share.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.yahoo.mobile.client.android.libs.account.R;
import com.yahoo.mobile.client.android.snoopy.EventParams;
import com.yahoo.mobile.client.share.account.model.ErrorResponse;
import com.yahoo.mobile.client.share.account.model.LogoutPostBody;
import com.yahoo.mobile.client.share.accountmanager.AccountUtils;
import com.yahoo.mobile.client.share.accountmanager.CustomDialogHelper;
import com.yahoo.mobile.client.share.activity.AlertUtils;
import com.yahoo.mobile.client.share.activity.ui.AccountProgressDialog;

public class AccountLogoutTaskHandler implements AccountLogoutTask.Listener {

    private Activity mActivity;
    private String mUserName;
    private AccountManager mAccountManager;
    private AccountLogoutTask mAccountLogoutTask;
    private OnTaskCompleteListener mListener;
    private AccountProgressDialog mProgressDialog;
    /**
     * 0 selects the device sign-out path; any other value also sets mIsLogoutFromApp in the
     * constructor.
     */
    private int mSignOutReason;
    private boolean mIsLogoutFromApp;

    /**
     * onComplete is called when sign-out goes ahead; onCancel is called when the user dismisses an
     * error dialog.
     */
    public static abstract class OnTaskCompleteListener {
        public abstract void onComplete();
        public void onCancel() {
            // does nothing by default; may be overridden
        }
    }

    public AccountLogoutTaskHandler(Activity activity, AccountManager am, int signOutReason) {
        mActivity = activity;
        mAccountManager = am;
        mSignOutReason = signOutReason;
        if (mSignOutReason != 0) {
            mIsLogoutFromApp = true;
        }
    }

    public void setListener(OnTaskCompleteListener listener) {
        mListener = listener;
    }

    /**
     * Called again from the 428 dialog; each call builds a new task because an AsyncTask can
     * execute only once.
     */
    public void executeTask(String userName, boolean deleteApp) {

        if (userName == null) {
            throw new IllegalArgumentException("User name must not be null");
        }
        mUserName = userName;

        // build and execute task
        mAccountLogoutTask = new AccountLogoutTask.Builder(mAccountManager)
            .setLogoutRequestParams(mUserName, mActivity.getPackageName(),
                    new LogoutPostBody(deleteApp, mIsLogoutFromApp,
                            AccountUtils.getDeviceId(mActivity)))
            .setListener(this)
            .build();

        showProgressDialog();
        // The single null argument matches the task's Void parameter type.
        mAccountLogoutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    protected AccountLogoutTask getAccountLogoutTask() {
        return mAccountLogoutTask;
    }

    @Override
    public void onSuccess() {
        dismissProgressDialog();

        if (mListener != null) {
            mListener.onComplete();
        }

        // Local sign-out happens only after the listener's onComplete.
        logoutUserFromApp();
    }

    @Override
    public void onFailure(int code, String message, String response) {
        dismissProgressDialog();

        if (code == 428) {
            // The 428 response body is parsed to get the message shown in the two-button dialog.
            final ErrorResponse errRes = ErrorResponse.fromJson(response);
            if (!mActivity.isFinishing()) {
                final Dialog customDialog = new Dialog(mActivity);
                customDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onLogoutDialogDismiss();
                    }
                });
                CustomDialogHelper.generateTwoButtonDialog(customDialog, errRes.getResponseBody().getMessage(),
                        mActivity.getString(R.string.cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                customDialog.dismiss();
                                onLogoutDialogDismiss();
                            }
                        },
                        mActivity.getString(R.string.account_remove_label), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                customDialog.dismiss();
                                // Retries with deleteApp true for the same user, which shows a new
                                // progress dialog.
                                executeTask(mUserName, true);
                            }
                        });
                customDialog.setCancelable(true);
                customDialog.setCanceledOnTouchOutside(true);
                customDialog.show();
            }
        } else if (code == 500
                || code == 2308) {
            if (!mActivity.isFinishing()) {
                final Dialog customDialog = new Dialog(mActivity);
                CustomDialogHelper.generateOneButtonDialogWithTitle(customDialog,
                        mActivity.getString(R.string.account_unable_to_signout),
                        mActivity.getString(R.string.account_check_connection),
                        mActivity.getString(R.string.account_ok),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                customDialog.dismiss();
                                onLogoutDialogDismiss();
                            }
                        }
                );
                customDialog.setCancelable(true);
                customDialog.setCanceledOnTouchOutside(true);
                customDialog.show();
            }
        } else if(code == 4002) {
            if (!mActivity.isFinishing()) {
                // For 4002, neither onComplete nor onCancel is called and the user is not signed
                // out locally.
                AlertUtils.showNetworkAuthenticationDialog(mActivity);
            }
        } else {
            // Every other code, including 0 and 2200, is treated as done, so the local sign-out
            // still runs even though the server call failed.
            Log.e("AccountLogoutTaskHandler", "Logout network call failed with code : "+code);
            if (mListener != null) {
                mListener.onComplete();
            }

            logoutUserFromApp();
        }
    }

    private void onLogoutDialogDismiss() {
        if (mListener != null) {
            mListener.onCancel();
        }
        // The remove-account failure event is logged only on the device sign-out path, reason 0.
        if (mSignOutReason == 0) {
            EventParams eventParams = new EventParams();
            eventParams.addToStore("success", false);
            AccountUtils.logEvent("asdk_manage_accounts_remove_account", true, eventParams, 3);
        }
    }

    void showProgressDialog() {
        if (!mActivity.isFinishing()) {
            // The dialog is not shown once the activity is finishing, and touches outside it do
            // not dismiss it.
            mProgressDialog = AccountProgressDialog.show(mActivity, false, null);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }
    }

    private void dismissProgressDialog() {
        // The guards cover a finishing activity and a dialog that was never shown.
        if (!mActivity.isFinishing() && mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private void logoutUserFromApp() {
        if (mSignOutReason == 0) {
            mAccountManager.signoutFromDevice(mUserName);
        } else {
            mAccountManager.signOut(mUserName,
                    mIsLogoutFromApp,
                    mSignOutReason);
        }
    }
}
