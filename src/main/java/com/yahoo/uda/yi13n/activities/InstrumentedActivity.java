/*
 * Reports this activity's lifecycle to the YI13N singleton. onStart sends the screen name, spaceid
 * and page params chosen at construction, and onStop signals the stop.
 * onRetainNonConfigurationInstance notifies tracking and passes the superclass's retained object
 * back unchanged.
 */
package com.yahoo.uda.yi13n.activities;

import android.app.Activity;
import android.os.Bundle;

import com.yahoo.uda.yi13n.PageParams;
import com.yahoo.uda.yi13n.YI13N;

public class InstrumentedActivity extends Activity {
    private String screenName = "";
    private long spaceid = 0L;
    private PageParams pageParams = null;

    public InstrumentedActivity() {
    }

    public InstrumentedActivity(String screenName) {
        this(screenName, 0L, null);
    }

    public InstrumentedActivity(String screenName, long spaceid) {
        this(screenName, spaceid, null);
    }

    public InstrumentedActivity(String screenName, long spid, PageParams pageParams) {
        this();
        this.screenName = screenName;
        // A spid of zero or below falls back to the app-wide spaceid, so passing 0 reports
        // getAppSpaceid(). The no-argument constructor skips this and keeps 0 with an empty screen
        // name.
        this.spaceid = spid <= 0 ? YI13N.getInstance().getAppSpaceid() : spid;
        this.pageParams = pageParams;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        YI13N.getInstance().activityOnStart(screenName, spaceid, pageParams);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        final Object o = super.onRetainNonConfigurationInstance();
        YI13N.getInstance().trackActivityRetainNonConfigurationInstance();
        return o;
    }

    @Override
    protected void onStop() {
        super.onStop();

        YI13N.getInstance().activityOnStop();
    }
}
