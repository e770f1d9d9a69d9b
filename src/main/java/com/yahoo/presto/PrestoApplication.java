package com.yahoo.presto;

import com.yahoo.mobile.client.share.apps.ApplicationCore;
import com.yahoo.presto.app.PrestoContextualizer;
import com.yahoo.presto.networking.NetworkUtil;
import com.yahoo.presto.utils.TelemetryUtil;

/**
 * The app. Starting it times the cold start, sets up the app server client (user agent, device id)
 * and then the SDKs and services (PrestoContextualizer), which load the live bot list.
 */
public class PrestoApplication extends ApplicationCore {

    @Override
    public void onCreate() {
        super.onCreate();
        TelemetryUtil telemetryUtil = new TelemetryUtil(this);
        // The timer spans the whole setup below; it stops only after setup() returns.
        telemetryUtil.startTimerApplicationStartTimeEvent();
        // Before the contextualizer: the bot list managers it builds take the app server's URLs
        // and send the user agent made here.
        NetworkUtil.initialize(this);
        new PrestoContextualizer(this, telemetryUtil).setup();
        telemetryUtil.stopTimerApplicationStartTimeEvent();
    }
}
