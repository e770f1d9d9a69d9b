/*
 * Captures the OS release, device model and manufacturer, plus the app's version, package name and
 * files path, once at construction; the getters return that snapshot, so later changes are not
 * seen.
 */
package com.yahoo.mobile.client.android.libs.feedback;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Helper class to obtain the app version and device related info.
 */

public final class DeviceInfo {
    private String mAppPackageName;
    private String mAppVersionName;
    private int mAppVersionCode;
    private String mFilePath;
    private String mAndroidVersion;
    private String mDeviceManufacturer;
    private String mDeviceModel;

    private Context mContext;

    public DeviceInfo(Context context) {
        mContext = context;
        loadFromContext(context);

    }

    /**
     * The Build fields are set unconditionally, the package fields only if the lookup succeeds.
     */
    private void loadFromContext(Context context) {

        mAndroidVersion = Build.VERSION.RELEASE;
        mDeviceModel = Build.MODEL;
        mDeviceManufacturer = Build.MANUFACTURER;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            mAppVersionCode = packageInfo.versionCode;
            mAppVersionName = packageInfo.versionName;
            mAppPackageName = packageInfo.packageName;

            // The files path is kept only when getFilesDir returns a directory.
            if (context.getFilesDir() != null) {
                mFilePath = context.getFilesDir().getAbsolutePath();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the stack trace is printed and the version code stays 0, with name,
            // package and path left null.
            e.printStackTrace();
        }
    }

    public int getAppVersionCode() {
        return mAppVersionCode;
    }

    public String getAppVersionName() {
        return mAppVersionName;
    }

    public String getAndroidVersion() {
        return mAndroidVersion;
    }

}
