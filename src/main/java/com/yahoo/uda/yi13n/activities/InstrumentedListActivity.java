/*
 * List-screen activity that reports onStart, with its screen name, spaceid and page params, to the
 * YI13N singleton and also reports onStop. It does not override onRetainNonConfigurationInstance,
 * so retention is not tracked here.
 */
package com.yahoo.uda.yi13n.activities;

import android.app.ListActivity;
import android.os.Bundle;

import com.yahoo.uda.yi13n.PageParams;
import com.yahoo.uda.yi13n.YI13N;

public class InstrumentedListActivity extends ListActivity {
    private String screenName = "";
    private long spaceid = 0L;
    private PageParams pageParams = null;

    public InstrumentedListActivity() {
    }

    public InstrumentedListActivity(String screenName) {
        this(screenName, 0L, null);
    }

    public InstrumentedListActivity(String screenName, long spaceid) {
        this(screenName, spaceid, null);
    }

    public InstrumentedListActivity(String screenName, long spid, PageParams pageParams) {
        this();
        this.screenName = screenName;
        // Non-positive spid values are replaced by the app-wide spaceid from YI13N; the shorter
        // constructors pass 0L, so they always take this path. The no-argument constructor never
        // reaches this line and keeps 0L.
        this.spaceid = spid <= 0L ? YI13N.getInstance().getAppSpaceid() : spid;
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
    protected void onStop() {
        super.onStop();

        YI13N.getInstance().activityOnStop();
    }
}
