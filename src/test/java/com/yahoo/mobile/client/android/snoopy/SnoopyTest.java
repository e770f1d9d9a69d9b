/*
 * Tests YSNSnoopy as the app starts it, checking what reaches StandInServer's analytics endpoint
 * as uploaded batches, each a JSON object with batch params under bp and events under r, or as
 * single beacons. start() is shared with other test classes, and the awaitEvent helpers scan every
 * received batch for a matching event, flushing YI13N between rounds when asked so queued events
 * are sent. The lifecycle, partner and cookie tests build their own generator, environment or
 * recorder store instead of relying on the started instance.
 */
package com.yahoo.mobile.client.android.snoopy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.yahoo.mobile.client.android.snoopy.partner.PartnerManager;
import com.yahoo.uda.yi13n.YI13N;

import java.lang.reflect.Field;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Snoopy forwards to YI13N, which keeps events in its database and uploads them in batches to the
 * analytics stand-in. Snoopy and YI13N start once per sandbox, so every test starts them the same
 * way and looks only for its own events.
 */
@RunWith(RobolectricTestRunner.class)
public class SnoopyTest {

    /**
     * Kept as digit strings: the space id comes back as a number under s in batched events and as
     * a string in beacons.
     */
    static final String PROJECT_ID = "1000007";
    static final String SPACE_ID = "954006187";

    private StandInServer mServer;

    @Before
    public void setUp() throws Exception {
        // Every test begins with uploads accepted, since failedUploadIsKeptForTheNextFlush turns
        // them off mid-test.
        mServer = start();
        mServer.analytics.setAvailable(true);
    }

    /**
     * Starts Snoopy as the app does, with numeric ids (only the first start in a sandbox counts).
     */
    public static StandInServer start() throws Exception {
        StandInServer server = StandInServer.start();
        YSNSnoopy.SnoopyOptions options = new YSNSnoopy.SnoopyOptions("1234", PROJECT_ID, SPACE_ID,
                YSNSnoopy.YSNEnvironment.PRODUCTION, RuntimeEnvironment.getApplication());
        options.setFlurryApiKey("FLURRYKEY0000000");
        YSNSnoopy.getInstance().start(options);
        return server;
    }

    @Test
    public void startSendsTheLaunchEventsWithTheGlobalParameters() throws Exception {
        JSONObject start = awaitEvent("app_start");
        assertEquals(Long.parseLong(SPACE_ID), start.getLong("s"));
        // batchOf finds the batch holding this exact event object, whose bp must carry the project
        // id under _ywa.
        JSONObject batch = batchOf(start);
        assertEquals(PROJECT_ID, batch.getJSONObject("bp").getString("_ywa"));
        assertEquals("4.2.10", batch.getJSONObject("bp").getString("snsdkver"));
    }

    @Test
    public void eventsAndScreenViewsReachTheBatchUpload() throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("bot", "weather");
        YSNSnoopy.getInstance().logEvent("chat_opened", true, params, 3);
        YSNSnoopy.getInstance().logScreenView("conversation", false, null, 0);

        JSONObject event = awaitEvent("chat_opened");
        assertEquals("ev", event.getString("t"));
        assertEquals("weather", event.getJSONObject("pp").getString("bot"));
        // The event's page params must hold usergenf set to 1 beside the caller's own bot param.
        assertEquals(1, event.getJSONObject("pp").getInt("usergenf"));
        JSONObject screen = awaitEvent("conversation");
        // Screen views are typed pv where events are ev, and awaitEvent finds them by their _sn
        // param.
        assertEquals("pv", screen.getString("t"));
    }

    @Test
    public void telemetryAndGlobalParametersAreSent() throws Exception {
        YSNSnoopy.getInstance().setGlobalParameter("msg_bkt", 7);
        YSNSnoopy.getInstance().logTelemetry(YSNSnoopy.YSNTelemetryEventType.YSNTelemetryEventTypeNetworkComm,
                "{\"url\":\"https://telemetry.test/x\"}");

        // Telemetry carries no _E or _sn name, so a custom matcher finds it by the host inside its
        // data.
        JSONObject telemetry = awaitEvent(mServer, new Matcher() {
            @Override
            public boolean matches(JSONObject event) throws Exception {
                return event.has("_telemetry") && event.getJSONObject("_telemetry").getString("data").contains("telemetry.test");
            }
        }, true);
        assertEquals(2, telemetry.getJSONObject("_telemetry").getInt("telemtype"));
        // The global parameter set before the telemetry must appear in the params of the batch
        // that carries it.
        assertEquals(7, batchOf(telemetry).getJSONObject("bp").getInt("msg_bkt"));
    }

    @Test
    public void failedUploadIsKeptForTheNextFlush() throws Exception {
        mServer.analytics.setAvailable(false);
        YSNSnoopy.getInstance().logEvent("kept_event", false, null, 2);
        // This flush fails against the unavailable endpoint; the 500 ms sleep lets the attempt
        // finish before uploads are allowed again.
        flush();
        Thread.sleep(500);
        mServer.analytics.setAvailable(true);

        // awaitEvent flushes again, so the event arriving shows it was kept after the failed
        // upload.
        assertEquals("ev", awaitEvent("kept_event").getString("t"));
    }

    @Test
    public void userSwitchFlushesThePendingEvents() throws Exception {
        YSNSnoopy.getInstance().logEvent("before_switch", false, null, 2);
        // Gives the event time to be stored before the switch.
        awaitIdle();
        YIDIdentity.currentUserWillChange();

        // No flushing here: only the user switch itself can send the pending event.
        assertNotNull(awaitEvent("before_switch", false));
    }

    @Test
    public void directEventGoesToTheBeacon() throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("dup", "1");
        YSNSnoopy.getInstance().logDirectEvent("dup_notification", params, 100);

        // Direct events are looked for among the beacons, keyed by _E, for up to 10 s at 50 ms
        // steps.
        long deadline = System.currentTimeMillis() + 10000;
        Map<String, String> beacon = null;
        while (beacon == null && System.currentTimeMillis() < deadline) {
            for (Map<String, String> b : mServer.analytics.beacons()) {
                if ("dup_notification".equals(b.get("_E"))) {
                    beacon = b;
                }
            }
            Thread.sleep(50);
        }
        assertNotNull("No beacon", beacon);
        assertEquals(SPACE_ID, beacon.get("s"));
        assertEquals("1", beacon.get("dup"));
    }

    @Test
    public void activityLifecycleSendsActiveAndInactive() throws Exception {
        // Snoopy registered its callbacks on the application it first started with; this test's
        // application gets a generator of its own, over the same (already started) YI13N.
        Application app = RuntimeEnvironment.getApplication();
        YSNEventStore store = new YSNYI13NForwardingStore(app, PROJECT_ID, SPACE_ID, YSNSnoopy.YSNEnvironment.PRODUCTION,
                false, false, YSNSnoopy.YSNLogLevel.YSNLogLevelNone, false);
        YSNAppLifecycleEventGenerator generator = new YSNAppLifecycleEventGenerator(
                Collections.singletonList(store), app, YSNSnoopy.YSNLogLevel.YSNLogLevelNone);
        app.registerActivityLifecycleCallbacks(generator.getActivityLifecycleCallback());

        // setup() resumes and pause() pauses one activity, which must yield both app_act and
        // app_inact.
        Robolectric.buildActivity(Activity.class).setup().pause();

        awaitEvent("app_act");
        awaitEvent("app_inact");
    }

    @Test
    public void partnerInstallSetsThePartnerParameters() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The install facts are written into the partner preferences before the environment is
        // built, so it can read them.
        app.getSharedPreferences("com.yahoo.mobile.client.android.snoopy.partner", Context.MODE_PRIVATE).edit()
                .putString("installation." + app.getPackageName(), "partner-store")
                .putString("meta.partner_id", "p-42")
                .putString("meta.campaign_id", "c-7")
                .putString("INSTALL_REFERRER", "utm_source=store")
                .commit();
        // The partner manager reads the install facts once per process: forget the one an
        // earlier start made.
        Field instance = PartnerManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Global parameters may be set from another thread, so a concurrent map collects them.
        final Map<String, String> globals = new ConcurrentHashMap<String, String>();
        // A store that keeps only global parameters, letting the test read what the environment
        // sets.
        YSNEventStore recorder = new YSNEventStore() {
            @Override
            public void store(YSNEvent event) {
            }

            @Override
            public void setGlobalParameter(String paramName, String paramValue) {
                globals.put(paramName, paramValue);
            }

            @Override
            public void setGlobalParameter(String paramName, Integer value) {
                globals.put(paramName, String.valueOf(value));
            }

            @Override
            public int getValidReasonCodeForStore() {
                return 2;
            }
        };

        // Building the environment with the recorder must set the partner parameters; idling the
        // main looper runs any work it posted.
        new YSNSnoopyEnvironment(app, Collections.singletonList(recorder), YSNSnoopy.YSNEnvironment.PRODUCTION,
                YSNSnoopy.YSNLogLevel.YSNLogLevelNone, null, true);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("p-42", globals.get("prtr"));
        assertEquals("c-7", globals.get("prtr_cpn"));
        assertEquals("utm_source=store", globals.get("referrer"));
        // at must be prod for the PRODUCTION environment.
        assertEquals("prod", globals.get("at"));
    }

    @Test
    public void trackingCookiesAreKept() {
        String bcookie = YIDCookie.getCachedBcookie();
        // The cached B cookie is 13 characters and is also returned as a cookie object named B
        // with the same value.
        assertEquals(13, bcookie.length());
        assertEquals("B", YIDCookie.getCachedBcookieObject().getName());
        assertEquals(bcookie, YIDCookie.getCachedBcookieObject().getValue());

        YIDCookie.setAOCookie("o=1&pm=1");
        assertEquals("o=1&pm=1", YIDCookie.getEffectiveAOCookie());
        // The test expects this AO value to become the effective one and to switch effective ads
        // opt-out on.
        assertTrue(YIDCookie.getEffectiveAdsOptout());
    }

    /**
     * Matchers may throw so they can read JSON fields without guarding each lookup; awaitEvent
     * passes the exception on.
     */
    public interface Matcher {
        boolean matches(JSONObject event) throws Exception;
    }

    private JSONObject awaitEvent(final String name) throws Exception {
        return awaitEvent(name, true);
    }

    private JSONObject awaitEvent(final String name, boolean flush) throws Exception {
        return awaitEvent(mServer, new Matcher() {
            @Override
            public boolean matches(JSONObject event) throws Exception {
                JSONObject pp = event.optJSONObject("pp");
                // Events name themselves in pp under _E and screen views under _sn; optJSONObject
                // and optString give null and an empty string for missing keys instead of
                // throwing.
                return pp != null && (name.equals(pp.optString("_E")) || name.equals(pp.optString("_sn")));
            }
        }, flush);
    }


    /**
     * Flushes (when asked) until the stand-in has received an event that matches.
     */
    public static JSONObject awaitEvent(StandInServer server, Matcher matcher, boolean flush) throws Exception {
        // Scans every batch received so far each round, for up to 15 s with 200 ms pauses, and
        // returns the first matching event object.
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            for (JSONObject batch : server.analytics.batches()) {
                JSONArray events = batch.getJSONArray("r");
                for (int i = 0; i < events.length(); i++) {
                    if (matcher.matches(events.getJSONObject(i))) {
                        return events.getJSONObject(i);
                    }
                }
            }
            // Without flushing, the loop only waits for uploads that something else triggers.
            if (flush) {
                flush();
            }
            Thread.sleep(200);
        }
        throw new AssertionError("Event not uploaded");
    }

    private JSONObject batchOf(JSONObject event) throws Exception {
        for (JSONObject batch : mServer.analytics.batches()) {
            JSONArray events = batch.getJSONArray("r");
            for (int i = 0; i < events.length(); i++) {
                // Compares by identity, so it finds the batch only when batches() returns the same
                // objects awaitEvent took the event from; an equal copy would not match.
                if (events.getJSONObject(i) == event) {
                    return batch;
                }
            }
        }
        throw new AssertionError("No batch");
    }

    private static void flush() {
        // Runs main-looper work first so anything posted there reaches YI13N before it is flushed.
        shadowOf(Looper.getMainLooper()).idle();
        YI13N.getInstance().flush();
    }

    private static void awaitIdle() throws InterruptedException {
        // Sleeps 300 ms for background work, then runs what it posted to the main looper.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
