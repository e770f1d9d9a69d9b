/*
 * Runs one sign-in with tracking enabled and the analytics side of the server accepting uploads,
 * then forgets the SDK and starts a new activity to begin a fresh session. SnoopyTest.awaitEvent
 * searches the uploaded events for two entries. One is the sign-in event, found by its "_E" name
 * under "pp". The other is a telemetry entry whose data text names the foreground event. The
 * assertions read their fields.
 */
package com.yahoo.mobile.client.share.accountmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.yahoo.mobile.client.android.snoopy.SnoopyTest;
import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.account.TestAccounts;
import com.yahoo.mobile.client.share.telemetry.TelemetryLog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The account SDK's analytics: its events (a sign-in) and its timed telemetry sessions (the app
 * coming to the foreground) reach the analytics upload.
 */
@RunWith(RobolectricTestRunner.class)
public class TelemetrySessionTest {

    @Test
    public void signInEventAndForegroundSessionReachTheAnalyticsUpload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInServer server = SnoopyTest.start();
        server.analytics.setAvailable(true);
        // Tracking is on before the sign-in so that its event is recorded and uploaded.
        TelemetryLog.getInstance().enableTracking(true, app);
        TestAccounts.forgetSdk();
        TestAccounts.signIn(AccountManager.getInstance(app), "telemetry", "pw");
        // the app starts again and comes to the foreground
        TestAccounts.forgetSdk();
        // A new manager is built from scratch here, and the activity set up next brings the app to
        // the foreground.
        AccountManager.getInstance(app);
        Robolectric.buildActivity(Activity.class).setup();

        JSONObject signIn = SnoopyTest.awaitEvent(server, new SnoopyTest.Matcher() {
            @Override
            public boolean matches(JSONObject event) throws Exception {
                JSONObject pp = event.optJSONObject("pp");
                // Analytics events carry their name and parameters in the "pp" object.
                return pp != null && "asdk_signin".equals(pp.optString("_E"));
            }
        }, true);
        JSONObject foreground = SnoopyTest.awaitEvent(server, new SnoopyTest.Matcher() {
            @Override
            public boolean matches(JSONObject event) throws Exception {
                // Telemetry sessions arrive with their data as a text field, so a plain substring
                // match finds the foreground session.
                return event.has("_telemetry")
                        && event.getJSONObject("_telemetry").getString("data").contains("asdk_on_app_foreground");
            }
        }, true);

        assertEquals("signin_handoff_web", signIn.getJSONObject("pp").getString("a_method"));
        assertEquals("1", signIn.getJSONObject("pp").getString("a_err"));
        // The telemetry data is itself a JSON string, parsed again so its keys can be read.
        JSONObject session = new JSONObject(foreground.getJSONObject("_telemetry").getString("data"));
        assertEquals("7.2.1", session.getString("c-asdk_ver"));
        assertTrue(session.has("c-asdk_app_protection_check_ms"));
    }
}
