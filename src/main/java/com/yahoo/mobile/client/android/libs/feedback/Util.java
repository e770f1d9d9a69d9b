/*
 * Static helpers for the feedback screen: a check that a package is installed, an email format
 * check, and a filter that removes null or empty strings; the private constructor blocks
 * instances.
 */
package com.yahoo.mobile.client.android.libs.feedback;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Patterns;

import java.util.Iterator;
import java.util.List;

public final class Util {

    private Util() {
     // no instances
    }
    
    /**
     * Validates a packageName exists in the list of installed applications on
     * the device.
     */
    public static boolean doesPackageExist(Context context, String packageName) {
        boolean doesPackageExist = false;

        // A null context or package name returns false without querying the PackageManager.
        if (context != null && packageName != null) {

            PackageManager pm = context.getPackageManager();
            // Flags 0 lists installed applications with no extra data; the loop stops at the first
            // exact name match.
            List<ApplicationInfo> packages = pm.getInstalledApplications(0);
            for (ApplicationInfo packageInfo : packages) {
                if (packageInfo.packageName.equals(packageName)) {
                    doesPackageExist = true;
                    break;
                }
            }

        }

        return doesPackageExist;
    }

    public static boolean isValidEmail(String emailId) {
        // matches() needs the whole string to fit Android's built-in email pattern, so an address
        // with extra trailing text fails.
        return Patterns.EMAIL_ADDRESS.matcher(emailId).matches();
    }
    
    /**
     * Removes null and empty entries in place and returns the same list object, not a copy, so the
     * list must support Iterator.remove. A null list returns null. For example, ["a", "", null]
     * becomes ["a"].
     */
    public static List<String> getValidList(List<String> strings) {

        List<String> filteredStrings = null;
        
        if (strings == null) {
            filteredStrings = null;
        } else {
            filteredStrings = strings;
            Iterator<String> it = filteredStrings.iterator();
            while (it.hasNext()) {
                String string = it.next();
                if (TextUtils.isEmpty(string)) {
                    it.remove();
                }
            }
        }
        
        return filteredStrings;
    }
}
