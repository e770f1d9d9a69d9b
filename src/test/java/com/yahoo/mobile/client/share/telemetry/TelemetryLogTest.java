/*
 * Turns tracking on, logs one duration event with a custom property, and waits until the analytics
 * server receives an event whose _telemetry data mentions it.
 */
package com.yahoo.mobile.client.share.telemetry;

import static org.junit.Assert.assertEquals;

import com.yahoo.mobile.client.android.snoopy.SnoopyTest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TelemetryLogTest {

    @Test
    public void durationEventReachesTheAnalyticsUpload() throws Exception {
        StandInServer server = SnoopyTest.start();
        TelemetryLog telemetry = TelemetryLog.getInstance();
        telemetry.enableTracking(true, RuntimeEnvironment.getApplication());
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("screen", "main");
        // The event name is what the matcher below looks for in the uploaded data.
        telemetry.logDurationEvent("tl_cold_start", 1234, "wifi", properties);

        JSONObject event = SnoopyTest.awaitEvent(server, new SnoopyTest.Matcher() {
            @Override
            public boolean matches(JSONObject event) throws Exception {
                return event.has("_telemetry") && event.getJSONObject("_telemetry").getString("data").contains("tl_cold_start");
            }
        }, true);
        // The _telemetry data field is a JSON string, so it is parsed again here; the duration
        // arrives as the string 1234 and the screen property under the c- prefixed key.
        JSONObject data = new JSONObject(event.getJSONObject("_telemetry").getString("data"));
        assertEquals("1234", data.getString("dur"));
        assertEquals("main", data.getString("c-screen"));
    }
}
