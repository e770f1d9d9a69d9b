package com.yahoo.mobile.client.share.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.yahoo.mobile.client.android.libs.account.R;
import com.yahoo.mobile.client.share.accountmanager.AccountErrors;
import com.yahoo.mobile.client.share.accountmanager.CustomDialogHelper;
import com.yahoo.mobile.client.share.util.Util;

/**
 * The account screens' alerts.
 */
public final class AlertUtils {

    private AlertUtils() {
    }

    /** A message with an OK button */
    public static void showErrorDialog(Activity activity, String message) {
        if (activity.isFinishing()) {
            return;
        }
        final Dialog dialog = new Dialog(activity);
        CustomDialogHelper.generateOneButtonDialog(dialog, message, activity.getString(R.string.account_ok),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        dialog.setCancelable(true);
        dialog.show();
    }

    /** The message, or the one of the error code when there is none */
    public static void showNetworkErrorDialog(Activity activity, int errorCode, String message) {
        if (Util.isEmpty(message)) {
            message = AccountErrors.getMessage(activity, errorCode);
        }
        showErrorDialog(activity, Util.isEmpty(message) ? activity.getString(R.string.account_generic_error) : message);
    }

    /** The network needs a sign-in of its own: offers the Wi-Fi settings */
    public static void showNetworkAuthenticationDialog(final Activity activity) {
        final Dialog dialog = new Dialog(activity);
        CustomDialogHelper.generateTwoButtonDialog(dialog,
                activity.getString(R.string.account_network_authentication_required),
                activity.getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                },
                activity.getString(R.string.account_ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                });
        dialog.show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** Asks for a screen lock, offering the security settings; the caller shows it */
    public static Dialog createSecuritySettingsDialog(final Activity activity) {
        final Dialog dialog = new Dialog(activity);
        CustomDialogHelper.generateTwoButtonDialog(dialog,
                activity.getString(R.string.account_security_no_screen_lock),
                activity.getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                },
                activity.getString(R.string.account_security_settings), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                    }
                });
        return dialog;
    }
}
