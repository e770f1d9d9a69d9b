package com.yahoo.mobile.client.share.apps;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * UserAgent class based on package, build and screen information
 */
public class DefaultUserAgentProvider {

    /**
     * Built once in the constructor and never changed, so later changes to the screen or package
     * are not reflected.
     */
    private final String mUserAgent;

    /**
     * Construct the class from a context.
     * It uses the following values
     * <ul>
     * <li>package name</li>
     * <li>version name</li>
     * <li>build and device information</li>
     * <li>screen size and resolution</li>
     * </ul>
     * 
     * @param context
     */
    public DefaultUserAgentProvider(Context context) {

        // fetch information about the application.
        final String pkgName = context.getPackageName();
        String pkgVersion = null;
        PackageManager pkgMgr = context.getPackageManager();
        if (pkgMgr != null) {
            // Stays null when there is no PackageManager, and becomes "unknown" when the package
            // lookup fails.
            pkgVersion = "unknown";
            try {
                PackageInfo pkgInfo = pkgMgr.getPackageInfo(context.getPackageName(), 0);
                pkgVersion = pkgInfo.versionName;
            } catch (PackageManager.NameNotFoundException e1) {
            }
        }

        // fetch information about the SDK
        final String sdkVersion = Build.VERSION.RELEASE;

        // fetch package information
        final String mobileType = "Android";
        final String buildId = Build.ID;
        final String deviceID = Build.DEVICE;
        final String deviceCO = Build.MANUFACTURER;
        final String modeCO = Build.MODEL;

        // screen information
        int width = -1;
        int height = -1;
        double size = 0.0;
        // Get an instance of the WindowManager
        final WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            final DisplayMetrics metrics = new DisplayMetrics();
            // The metrics come from the display at the time of construction.
            windowManager.getDefaultDisplay().getMetrics(metrics);

            height = metrics.heightPixels;
            width = metrics.widthPixels;

            // math the screen size, and round
            final double x = Math.pow(width / metrics.xdpi, 2);
            final double y = Math.pow(height / metrics.ydpi, 2);
            final double screenInches = Math.sqrt(x + y);

            // Rounded to two decimals, for example 3.8873 becomes 3.89. Without a WindowManager
            // the size stays 0.0 and both dimensions stay -1.
            size = Math.round(screenInches * 100) / 100.0;

            // normalize the ua for orientation
            if (width > height) {
                int h = width;
                width = height;
                height = h;
            }
        }

        // Assemble the UserAgent string
        // sample format looks like: YMobile/1.0 (com.yahoo.omg/2.1.2; Android/2.2;
        // FRF91; Nexus One; Google; Nexus One; 100.13; 480x800)
        final StringBuilder uAgentFmt = new StringBuilder(128);
        uAgentFmt.append("YMobile/1.0 (");

        // package/version, platform/version
        uAgentFmt.append(pkgName).append('/').append(pkgVersion).append("; ");
        uAgentFmt.append(mobileType).append('/').append(sdkVersion).append("; ");
        uAgentFmt.append(buildId).append("; ");
        uAgentFmt.append(deviceID).append("; ");
        uAgentFmt.append(deviceCO).append("; ");
        uAgentFmt.append(modeCO).append("; ");
        uAgentFmt.append(size).append("; ");
        // Written as height x width, so the larger dimension comes first, for example 800x480.
        uAgentFmt.append(height).append('x').append(width).append(";)");

        mUserAgent = uAgentFmt.toString();
    }

    /**
     * Return the user agent.
     * 
     * @return user agent
     */
    public String getUserAgent() {
        return mUserAgent;
    }
}
