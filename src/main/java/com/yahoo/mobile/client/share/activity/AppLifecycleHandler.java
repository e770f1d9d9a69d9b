package com.yahoo.mobile.client.share.activity;

import android.app.Activity;
import android.util.Log;

import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.accountmanager.TelemetrySession;

public class AppLifecycleHandler implements AppLifecycleCallbacks {

    private boolean mIsAppInForeground;
    private PendingNotificationHandler mPendingNotificationHandler;

    public AppLifecycleHandler(PendingNotificationHandler pendingNotificationHandler) {
        this.mPendingNotificationHandler = pendingNotificationHandler;
    }

    /**
     * Called when app comes to foreground.
     * e.g., a backgrounded app is launched or when an app brought out of background from recent apps
     */
    @Override
    public void onApplicationForeground(final Activity context) {
        Log.d("AppLifecycleHandler", "onApplicationForeground() called");

        // The pending notification is presented before the callbacks are notified.

        TelemetrySession telemetrySession = TelemetrySession.getInstance(context);
        // Telemetry session opened here is closed by finish() at the end; each timed event is
        // begun and ended in pairs so durations cover only their step.
        String asdkAppForegroundEvent = "asdk_on_app_foreground";
        telemetrySession.start(asdkAppForegroundEvent);
        final String asdkSetupMsEvent = "asdk_setup_ms";
        telemetrySession.beginTimedEvent(asdkSetupMsEvent);

        // Runs before the flag is set and callbacks are notified, so the pending notification
        // appears ahead of anything listeners do on foreground.
        mPendingNotificationHandler.showPendingNotificationWithinTheApp(context);

        mIsAppInForeground = true;

        AccountManager accountManager = (AccountManager) AccountManager.getInstance(context);
        // The asdk_setup_ms timing spans both the notification display and this callback
        // notification.
        accountManager.getCallbackManager().notify(0);
        telemetrySession.endTimedEvent(asdkSetupMsEvent);

        final String asdkAppProtectionCheckMsEvent = "asdk_app_protection_check_ms";
        telemetrySession.beginTimedEvent(asdkAppProtectionCheckMsEvent);
        accountManager.getSecurityManager().onAppForeground(context);
        telemetrySession.endTimedEvent(asdkAppProtectionCheckMsEvent);
        telemetrySession.finish();
    }

    /**
     * Called when app moves to background.
     * e.g., when app is exited or becomes inactive via a home button press
     */
    @Override
    public void onApplicationBackground(Activity activity) {
        // Cleared before the security manager is told, so isAppInForeground() already reads false
        // during onAppBackground().
        mIsAppInForeground = false;
        Log.d("AppLifecycleHandler", "onApplicationBackground() called");
        AccountManager accountManager = (AccountManager) AccountManager.getInstance(activity);

        accountManager.getSecurityManager().onAppBackground();
    }

    /**
     * Called when an activity is stopped.
     * Dismisses the pending notification shown within the app.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        Log.d("AppLifecycleHandler", "onActivityStop() called");
        mPendingNotificationHandler.dismissPendingNotificationWithinTheApp();
    }

    public boolean isAppInForeground() {
        return mIsAppInForeground;
    }

}
