/*
 * Tab-host activity whose onStart reports the screen name, spaceid and page params to YI13N and
 * whose onStop reports the stop. Retaining a non-configuration instance is also passed to the
 * tracker.
 */
package com.yahoo.uda.yi13n.activities;

import android.app.TabActivity;
import android.os.Bundle;

import com.yahoo.uda.yi13n.PageParams;
import com.yahoo.uda.yi13n.YI13N;

public class InstrumentedTabActivity extends TabActivity {
    private String screenName = "";
    private long spaceid = 0L;
    private PageParams pageParams = null;

    public InstrumentedTabActivity() {
    }

    public InstrumentedTabActivity(String screenName) {
        this(screenName, 0L, null);
    }

    public InstrumentedTabActivity(String screenName, long spaceid) {
        this(screenName, spaceid, null);
    }

    public InstrumentedTabActivity(String screenName, long spid, PageParams pageParams) {
        this();
        this.screenName = screenName;
        // When spid is 0 or negative, the app-level spaceid from YI13N is stored instead, so only
        // positive ids are kept as given.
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
        // The retained object is the superclass's own, returned untouched; only the tracking call
        // is added.
        YI13N.getInstance().trackActivityRetainNonConfigurationInstance();
        return o;
    }

    @Override
    protected void onStop() {
        super.onStop();
        YI13N.getInstance().activityOnStop();
    }
}
