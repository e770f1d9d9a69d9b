/*
 * Compares the running platform's API level with the fixed levels 14 and 11, each in a static,
 * stateless check.
 */
package com.yahoo.mobile.client.android.snoopy.util;

import android.os.Build;

/**
 * Platform version checks.
 */
public final class CompatibilityUtil {

    private CompatibilityUtil() {
    }

    public static boolean isVersionGreaterThanOrEqual14() {
        return Build.VERSION.SDK_INT >= 14;
    }

    public static boolean isVersionGreaterThanOrEqualTo11() {
        return Build.VERSION.SDK_INT >= 11;
    }
}
