/*
 * Tests FlurryAgent as the rest of the program drives it: a plain init with the key, a second
 * build through FlurryAgent.Builder that adds a listener, then logging from any thread and reading
 * back what the session recorded. FlurryAgent.getSessionEvents() is the only view of recorded
 * events, and find() scans it by name. SnoopyTest.start() is reused to check that events sent
 * through YSNSnoopy land in that same list.
 */
package com.flurry.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.yahoo.mobile.client.android.snoopy.SnoopyTest;
import com.yahoo.mobile.client.android.snoopy.YSNSnoopy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app inits the agent, then Snoopy builds it again with the same key and a listener; events
 * and timed events land in that one session. The agent's state is static, so each test inits
 * first and uses event names of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class FlurryAgentTest {

    private static final String API_KEY = "YOUR_FLURRY_API_KEY";

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void secondInitKeepsSessionAndTellsListener() {
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(mApp, API_KEY);
        String sessionId = FlurryAgent.getSessionId();
        assertNotNull(sessionId);

        final AtomicInteger started = new AtomicInteger();
        // A one-slot array lets the anonymous listener hand back the id it saw, since a captured
        // local must be final.
        final String[] idSeenByListener = new String[1];
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withListener(new FlurryAgentListener() {
                    @Override
                    public void onSessionStarted() {
                        started.incrementAndGet();
                        idSeenByListener[0] = FlurryAgent.getSessionId();
                    }
                })
                .build(mApp, API_KEY);

        // The second build must not start a new session: the listener fires exactly once, sees the
        // id from the first init, and that id still holds afterwards.
        assertEquals(1, started.get());
        assertEquals(sessionId, idSeenByListener[0]);
        assertEquals(sessionId, FlurryAgent.getSessionId());
    }

    @Test
    public void eventsAndTimedEventsAreRecorded() throws InterruptedException {
        FlurryAgent.init(mApp, API_KEY);
        new FlurryAgent.Builder().withLogEnabled(true).build(mApp, API_KEY);

        final Map<String, String> params = new HashMap<String, String>();
        params.put("screen_name", "home");
        // Logged from another thread, as Snoopy may do.
        Thread other = new Thread(new Runnable() {
            @Override
            public void run() {
                FlurryAgent.logEvent("ft_plain", params);
            }
        });
        other.start();
        // Joining before find() ensures the other thread's logEvent has returned, so its event is
        // in the session list when it is read.
        other.join();

        FlurryAgent.logEvent("ft_timed", params, true);
        Map<String, String> endParams = new HashMap<String, String>();
        endParams.put("result", "ok");
        // The end params are expected to merge into the timed event's own params, and ending it
        // must leave fDurationMs at zero or more.
        FlurryAgent.endTimedEvent("ft_timed", endParams);

        Map<String, String> tooMany = new HashMap<String, String>();
        // The loop runs from 0 to kMaxEventParams inclusive, so it builds one entry over the
        // limit; with a limit of 10 that is p0 to p10, eleven params, and the whole event must
        // then be missing rather than trimmed.
        for (int i = 0; i <= FlurryAgent.kMaxEventParams; i++) {
            tooMany.put("p" + i, "v");
        }
        FlurryAgent.logEvent("ft_too_many", tooMany);

        FlurryAgent.RecordedEvent plain = find("ft_plain");
        assertNotNull(plain);
        assertFalse(plain.fTimed);
        assertEquals(params, plain.fParams);

        FlurryAgent.RecordedEvent timed = find("ft_timed");
        assertNotNull(timed);
        assertTrue(timed.fTimed);
        assertTrue("timed event not ended", timed.fDurationMs >= 0);
        assertEquals("home", timed.fParams.get("screen_name"));
        assertEquals("ok", timed.fParams.get("result"));

        assertEquals(null, find("ft_too_many"));
    }

    @Test
    public void snoopyEventsAreForwarded() throws Exception {
        SnoopyTest.start();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("bot", "news");
        YSNSnoopy.getInstance().logEvent("ft_from_snoopy", true, params, 1);
        YSNSnoopy.getInstance().logScreenView("ft_screen", true, null, 1);

        assertEquals("news", find("ft_from_snoopy").fParams.get("bot"));
        // A screen view is expected under the event name ScreenView, with the screen's name in its
        // screen_name param.
        assertEquals("ft_screen", find("ScreenView").fParams.get("screen_name"));
    }

    /**
     * Overwrites found on every match, so it returns the last event with that name, or null when
     * none was recorded, which the too-many check relies on.
     */
    private static FlurryAgent.RecordedEvent find(String name) {
        List<FlurryAgent.RecordedEvent> events = FlurryAgent.getSessionEvents();
        FlurryAgent.RecordedEvent found = null;
        for (FlurryAgent.RecordedEvent event : events) {
            if (event.fName.equals(name)) {
                found = event;
            }
        }
        return found;
    }
}
