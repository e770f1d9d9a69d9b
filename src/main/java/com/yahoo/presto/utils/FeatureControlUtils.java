/*
 * Reads two boolean flags from the remote app config and shows the matching dialogs. The update
 * prompt can be skipped once per installed version, and the skip is remembered through
 * PreferenceUtils keyed by versionCode. The kill-switch dialog cannot be dismissed; it sends the
 * user to the store and then closes the app. Both dialogs reach the store through openStore. The
 * flag readers fall back to false, so neither flag is on until the config supplies a true value.
 */
package com.yahoo.presto.utils;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.yahoo.android.yconfig.ConfigManager;
import com.yahoo.presto.PrestoMainActivity;

/**
 * Remote control of the app through the remote config (yconfig), domain "com.yahoo.presto": an
 * update prompt ("update_check_enabled") and a kill switch ("killswitch_enabled"). Both are off
 * unless the config turns them on.
 */
public final class FeatureControlUtils {

    private static final String TAG = FeatureControlUtils.class.getSimpleName();
    private static final String KEY_UPDATE_CHECK = "update_check_enabled";
    private static final String KEY_KILLSWITCH = "killswitch_enabled";

    private FeatureControlUtils() {
    }

    /**
     * Starts the config manager: it reads the defaults and fetches the remote config.
     */
    public static void initConfigManager(Application application) {
        ConfigManager.getInstance(application).setup();
    }

    public static boolean isEnableUpdateCheck(Context context) {
        // Falls back to false when the config has no such key.
        return ConfigManager.getInstance(context).getAppConfig().getBoolean(KEY_UPDATE_CHECK, false);
    }

    public static boolean isEnableKillswitch(Context context) {
        return ConfigManager.getInstance(context).getAppConfig().getBoolean(KEY_KILLSWITCH, false);
    }

    /**
     * Asks the user to update from the store, unless this version's prompt was skipped before.
     */
    public static void handleAppUpdate(final Activity activity) {
        // Yields -1 when the package lookup fails.
        final int version = versionCode(activity);
        // Example: after "Skip" while version 42 is installed, calls return here until an upgrade
        // changes versionCode to 43, when the prompt shows again.
        if (PreferenceUtils.getSkippedAppUpgradeVersion() == version) {
            return;
        }
        // The dialog is cancelable, so dismissing it with back stores nothing and the prompt
        // returns on the next call.
        new AlertDialog.Builder(activity)
                .setMessage("A new version of the app is available.")
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStore(activity);
                    }
                })
                .setNegativeButton("Skip", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores the installed version code, not any version named by the remote
                        // config.
                        PreferenceUtils.setSkippedAppVersion(version);
                    }
                })
                .show();
    }

    /**
     * Tells the user this version can no longer be used, then shuts the app down.
     */
    public static void handleAppKillSwitch(final Activity activity) {
        // Not cancelable, so back or an outside tap cannot close it; OK is the only exit.
        new AlertDialog.Builder(activity)
                .setMessage("This version of the app is no longer supported. Please update it.")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The store is opened first; if no store app exists, openStore only logs
                        // and the shutdown below still runs.
                        openStore(activity);
                        // PrestoMainActivity shuts down through its own appShutdown; any other
                        // activity calls finishAffinity, which finishes it and the activities
                        // below it in the task that share its affinity.
                        if (activity instanceof PrestoMainActivity) {
                            ((PrestoMainActivity) activity).appShutdown();
                        } else {
                            activity.finishAffinity();
                        }
                    }
                })
                .show();
    }

    private static void openStore(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No store app: " + e.getMessage());
        }
    }

    private static int versionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
