/*
 * Drives ConfigManager against StandInServer's config endpoint, with a listener that records each
 * callback as a word in mEvents and awaitEvent polling that list while running main-looper work.
 * setUp marks the endpoint available and clears the singleton through reflection, so each
 * getInstance() builds a manager that reads the cache file and the server afresh. A test that
 * changes the endpoint's answer puts it back itself; availability is reset by setUp.
 */
package com.yahoo.android.yconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.yahoo.android.yconfig.internal.ConfigManagerImpl;
import com.yahoo.android.yconfig.ui.OptInActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The config manager against the config stand-in. The manager is a process-wide singleton made
 * once: each test forgets the one an earlier test made, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    /**
     * Name of the cache file in the app's files dir; the first test writes it before any manager
     * exists, and the fetch test checks it was written.
     */
    private static final String CACHE = "com.yahoo.presto.experiments";

    private Application mApp;
    private StandInServer mServer;
    /**
     * Callbacks may arrive on other threads while the test thread scans the list, so a
     * copy-on-write list keeps contains() consistent during an add.
     */
    private final List<String> mEvents = new CopyOnWriteArrayList<String>();

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = StandInServer.start();
        mServer.config.setAvailable(true);
        forgetConfigManager();
    }

    @Test
    public void getInstanceReadsTheCacheAndTheDefaults() throws Exception {
        // Written before getInstance(), which setUp has made build a new manager, so the manager's
        // first read sees this cache.
        FileOutputStream out = mApp.openFileOutput(CACHE, 0);
        out.write(("{\"experiments\":{\"cached\":{\"assigned\":\"a\",\"variants\":{\"a\":{\"com.yahoo.presto\":"
                + "{\"cached_key\":\"from cache\"}}}}},\"feature\":{\"com.yahoo.presto\":{\"feature_key\":\"on\"}}}").getBytes("UTF-8"));
        out.close();

        Config config = ConfigManager.getInstance(mApp).getAppConfig();

        assertEquals("from cache", config.getString("cached_key", "none"));
        assertEquals("on", config.getString("feature_key", "none"));
        // true is passed as the fallback, so reading false shows the manager holds a
        // killswitch_enabled value even though the cache has none.
        assertFalse(config.getBoolean("killswitch_enabled", true));
        assertEquals("none", config.getString("missing_key", "none"));
    }

    @Test
    public void setupFetchesTheAssignedVariantAndCachesIt() throws Exception {
        ConfigManager manager = listenedManager();
        manager.setup();
        awaitEvent("finished");

        assertTrue(mEvents.contains("loaded"));
        assertTrue(manager.isSetupFinished());
        assertTrue(new File(mApp.getFilesDir(), CACHE).exists());
        // The expected title follows whichever welcome_copy variant the server assigned, so the
        // test holds for either assignment.
        String expected = "short".equals(mServer.config.assigned("welcome_copy")) ? "Meet your bots" : "Chat with bots";
        assertEquals(expected, manager.getAppConfig().getString("welcome_title", "none"));
        // The newest request is the one setup() made; it must ask only for the assigned variants,
        // for this app id.
        JSONObject request = mServer.config.requests().get(mServer.config.requests().size() - 1);
        assertEquals("assigned", request.getString("responseType"));
        assertEquals("com.yahoo.presto", request.getString("appId"));
    }

    @Test
    public void failedFetchReportsTheErrorAndIsRetried() throws Exception {
        mServer.config.setAvailable(false);
        ConfigManager manager = listenedManager();
        manager.setup();
        awaitEvent("error");
        assertFalse(manager.isSetupFinished());

        // No second setup() is called: loaded and finished must come from the manager retrying on
        // its own once the endpoint answers.
        mServer.config.setAvailable(true);
        awaitEvent("loaded");
        awaitEvent("finished");
    }

    @Test
    public void replyWithoutExperimentsEndsSetupWithAnError() throws Exception {
        // Replaces the config endpoint with a 200 reply that has a feature block but no
        // experiments key.
        mServer.on("yconfig.mobile.example", "/api/v1/config", new StandInServer.Endpoint() {
            @Override
            public StandInServer.Response answer(StandInServer.Request request) throws java.io.IOException {
                return new StandInServer.Response(200, "application/json", "{\"feature\":{}}".getBytes("UTF-8"));
            }
        });
        try {
            ConfigManager manager = listenedManager();
            manager.setup();
            awaitEvent("finished");
            assertTrue(mEvents.contains("error"));
            assertFalse(mEvents.contains("loaded"));
        } finally {
            // Puts the normal config endpoint back even when an assertion above fails.
            mServer.on("yconfig.mobile.example", "/api/v1/config", mServer.config.endpoint);
        }
    }

    @Test
    public void fetchIsSkippedWithinTheMinimumInterval() throws Exception {
        listenedManager().setup();
        awaitEvent("finished");
        int requests = mServer.config.requests().size();

        // A fresh manager must still skip the fetch, so the time of the last fetch is kept beyond
        // the instance forgotten here.
        forgetConfigManager();
        mEvents.clear();
        ConfigManager manager = listenedManager();
        // 60 * 60 * 1000 ms is one hour, far longer than the gap since the fetch just made.
        manager.setMinimumFetchInterval(60 * 60 * 1000L);
        manager.setup();
        awaitEvent("finished");

        assertFalse(mEvents.contains("loaded"));
        assertEquals(requests, mServer.config.requests().size());
    }

    @Test
    public void optInScreenListsAllExperimentsAndAppliesTheChoice() throws Exception {
        // Creates the manager first so OptInActivity finds one when it starts.
        ConfigManager.getInstance(mApp);
        OptInActivity activity = Robolectric.buildActivity(OptInActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(com.yahoo.android.yconfig.R.id.experiment_list);
        long deadline = System.currentTimeMillis() + 10000;
        // The experiment list arrives asynchronously; the loop runs main-looper work every 20 ms
        // for up to 10 s until the adapter is set.
        while (list.getAdapter() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull("Experiments not loaded", list.getAdapter());
        // Unlike setup(), the opt-in screen asks for all experiments rather than only the assigned
        // ones.
        assertEquals("all", mServer.config.requests().get(mServer.config.requests().size() - 1).getString("responseType"));

        View row = null;
        // Builds every row through the adapter and keeps the one whose name reads welcome_copy.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View candidate = list.getAdapter().getView(i, null, list);
            if ("welcome_copy".equals(((TextView) candidate.findViewById(com.yahoo.android.yconfig.R.id.experiment_name)).getText().toString())) {
                row = candidate;
            }
        }
        assertNotNull(row);
        ViewGroup variants = (ViewGroup) row.findViewById(com.yahoo.android.yconfig.R.id.variant_selection_group);
        assertEquals(2, variants.getChildCount());
        // Picks the variant not currently assigned, so applying it must change welcome_title.
        String other = "short".equals(mServer.config.assigned("welcome_copy")) ? "control" : "short";
        for (int i = 0; i < variants.getChildCount(); i++) {
            CheckBox box = (CheckBox) variants.getChildAt(i);
            if (other.equals(box.getTag())) {
                box.setChecked(true);
            }
        }
        // Pressing OK must apply the choice at once: the title is read straight after, with no
        // wait for a fetch.
        activity.findViewById(com.yahoo.android.yconfig.R.id.btn_ok).performClick();

        String expected = "short".equals(other) ? "Meet your bots" : "Chat with bots";
        assertEquals(expected, ConfigManager.getInstance(mApp).getAppConfig().getString("welcome_title", "none"));
    }

    private ConfigManager listenedManager() {
        ConfigManager manager = ConfigManager.getInstance(mApp);
        manager.registerListener(new ConfigManagerEventListener() {
            @Override
            public void onLoadExperiments() {
                mEvents.add("loaded");
            }

            @Override
            public void onSetupFinished() {
                mEvents.add("finished");
            }

            @Override
            public void onError(ConfigManagerError error) {
                mEvents.add("error");
            }
        });
        return manager;
    }

    /**
     * Polls for up to 20 s, running queued main-looper tasks each round since listener calls may
     * be posted there; the failure message lists the events seen.
     */
    private void awaitEvent(String event) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!mEvents.contains(event) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("No " + event + " in " + mEvents, mEvents.contains(event));
    }

    private static void forgetConfigManager() throws Exception {
        // Clears the static sConfigManager field so the next getInstance() makes a new manager;
        // renaming that field breaks every test here.
        Field instance = ConfigManagerImpl.class.getDeclaredField("sConfigManager");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
