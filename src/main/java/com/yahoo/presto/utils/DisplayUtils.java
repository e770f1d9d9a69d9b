package com.yahoo.presto.utils;

import android.content.Context;

/**
 * Screen measures.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * Density-independent pixels to pixels on this screen, rounded.
     */
    public static int toPixels(Context context, int dp) {
        // For example, 10 dp at density 1.5 gives 15 px; at 2.625 it gives 26.25, which rounds to
        // 26.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
