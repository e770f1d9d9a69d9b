/*
 * Preference-screen activity that reports its start, its stop and its configuration-change
 * retention to the YI13N singleton, using the screen name, spaceid and page params fixed at
 * construction.
 */
package com.yahoo.uda.yi13n.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.yahoo.uda.yi13n.PageParams;
import com.yahoo.uda.yi13n.YI13N;

public class InstrumentedPreferenceActivity extends PreferenceActivity {
    private String screenName = "";
    private long spaceid = 0L;
    private PageParams pageParams = null;

    public InstrumentedPreferenceActivity() {
    }

    public InstrumentedPreferenceActivity(String screenName) {
        this(screenName, 0L, null);
    }

    public InstrumentedPreferenceActivity(String screenName, long spaceid) {
        this(screenName, spaceid, null);
    }

    public InstrumentedPreferenceActivity(String screenName, long spid, PageParams pageParams) {
        this();
        this.screenName = screenName;
        // Zero or negative spid means the app spaceid is used instead: the one-argument
        // constructor passes 0L and ends up with getAppSpaceid().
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
        // Tracking is notified after asking the superclass, and the superclass result is returned
        // as is, so retention behaves as it would without the tracking call.
        YI13N.getInstance().trackActivityRetainNonConfigurationInstance();
        return o;
    }

    @Override
    protected void onStop() {
        super.onStop();

        YI13N.getInstance().activityOnStop();
    }
}
