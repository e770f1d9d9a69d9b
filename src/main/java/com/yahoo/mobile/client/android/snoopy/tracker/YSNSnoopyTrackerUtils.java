/*
 * Holds the static flag that YSNSnoopyTracker reads and sets by reflection.
 */
package com.yahoo.mobile.client.android.snoopy.tracker;

public class YSNSnoopyTrackerUtils {

    public static boolean mTrackerActivate = false;

}
