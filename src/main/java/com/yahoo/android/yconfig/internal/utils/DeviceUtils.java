/*
 * Classifies a device by its shortest screen side in dp, below 600 being a phone: 1080x1920 px at
 * density 3.0 is 360 dp, a phone, while 1600x2560 px at density 2.0 is 800 dp, a tablet.
 */
package com.yahoo.android.yconfig.internal.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DeviceUtils {
    public static boolean isPhone(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int widthPx = Math.min(metrics.widthPixels, metrics.heightPixels);
        float widthDp = widthPx / metrics.density;
        return (widthDp < PhoneDimens.TABLET_DP_WIDTH);
    }

    public static boolean isTablet(Context context) {
        return !isPhone(context);
    }

    private static class PhoneDimens {
        static final int TABLET_DP_WIDTH = 600;
    }
}
