package com.yahoo.presto.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.yahoo.presto.R;

/**
 * Utility class that helps check permissions and ask user if required
 */

public class PermissionManager {


    /**
     * Checks if permissions permitted by user and takes action accordingly
     * First checks if permission already granted if not then
     * Check if there is rationale shown earlier if yes, show a warning about missing feature
     * else request for required permissions
     */
    public static boolean checkIfGrantedAndTakeAction(Activity thisActivity, String permission, int requestCode) {

        // Returns true only when the permission is already held; every other path returns false,
        // whether a warning toast was shown or a request was started.
        if (ContextCompat.checkSelfPermission(thisActivity, permission)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, this method shows a toast and does not request the
            // permission again, so the caller must use forceCheckIfGrantedAndTakeAction to ask
            // anyway.
            if (ActivityCompat.shouldShowRequestPermissionRationale(thisActivity,
                    permission)) {

                // Request code 0 is location, 1 is contacts
                if (requestCode == 0) {
                    // Request codes other than 0 and 1 show no toast at all here.
                    Toast.makeText(thisActivity, R.string.location_disabled_warning, Toast.LENGTH_SHORT).show();
                } else if (requestCode == 1) {
                    Toast.makeText(thisActivity, R.string.contact_disabled_warning, Toast.LENGTH_SHORT).show();
                }

            } else {

                // No explanation needed, we can request the permission.
                requestPermission(thisActivity, permission, requestCode);
            }
            // A request may still be pending at this point, so the result arrives later through
            // the activity's permission result callback with the same request code.
            return false;
        } else {
            return true;
        }

    }

    /**
     * By passes check if already asked and ask user for the given permission
     * If this asked already for the permission it will be shown user to provide the permission
     */
    public static boolean forceCheckIfGrantedAndTakeAction(Activity thisActivity, String permission, int requestCode) {

        // Skips the rationale check, so the system dialog is requested whenever the permission is
        // missing.
        if (ContextCompat.checkSelfPermission(thisActivity, permission)
                != PackageManager.PERMISSION_GRANTED) {

            // No explanation needed, we can request the permission.
            requestPermission(thisActivity, permission, requestCode);

            return false;
        } else {
            return true;
        }

    }

    /**
     * check if user permitted the given permission
     */
    public static boolean checkIfGranted(Activity activity, String permission) {
        return (ContextCompat.checkSelfPermission(activity, permission)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Method to request for the permission
     */
    public static void requestPermission(Activity thisActivity, String permission,
                                          int requestCode) {

        // Only one permission is requested per call, so the results array holds a single entry.
        ActivityCompat.requestPermissions(thisActivity,
                new String[]{permission},
                requestCode);
    }
}
