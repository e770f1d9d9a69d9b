/*
 * Holds a static theme resource id, read through getTheme, starting at zero.
 */
package com.yahoo.mobile.client.share.account;

public class ThemeManager {
    private static int sThemeResId = 0;

    public static int getTheme() {
        return sThemeResId;
    }
}
