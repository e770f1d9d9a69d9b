/*
 * Checks the state the application is in after Robolectric has created it for the test. ACRA's
 * reporter and a Flurry session exist, and dependency injection hands out the application as
 * Context and a ThemeManager that knows "pink". Remote feature controls are off, and the live bot
 * list has been fetched and stored. Finally it inspects the last request StandInServer received
 * for the bot host, checking the path and headers the app sends.
 */
package com.yahoo.presto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.yahoo.presto.bot.LiveBotListManager;
import com.yahoo.presto.db.DatabaseUtil;
import com.yahoo.presto.theme.ThemeManager;
import com.yahoo.presto.utils.FeatureControlUtils;
import com.yahoo.squidi.DependencyInjectionService;

import java.util.List;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PrestoApplicationTest {

    @Test
    public void startUpSetsUpTheSdksAndTheModuleAndLoadsTheLiveBots() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric builds the application class the manifest names, so its onCreate has already
        // run by this point.
        assertTrue(app instanceof PrestoApplication);
        assertNotNull(ACRA.getErrorReporter());
        assertNotNull(FlurryAgent.getSessionId());
        assertSame(app, DependencyInjectionService.getInstance(Context.class));
        // the themes of res/raw/presto_themes
        assertNotNull(DependencyInjectionService.getInstance(ThemeManager.class).get("pink"));
        // remote control is off unless the config says so
        assertFalse(FeatureControlUtils.isEnableKillswitch(app));
        assertFalse(FeatureControlUtils.isEnableUpdateCheck(app));

        final LiveBotListManager live = TestHost.liveBots();
        assertEquals("Weather", live.getBotById("weather").getDisplayName());
        // A bot absent from the live list gives null.
        assertNull(live.getBotById("movies"));
        assertTrue(DatabaseUtil.hasBotInfo(app, "news"));
        // Only the last request to this host is checked, so earlier ones don't matter.
        List<StandInServer.Request> requests = StandInServer.start().received("inferno.search.yahoo.com");
        StandInServer.Request request = requests.get(requests.size() - 1);
        assertEquals("/api/v1/bots/live", request.path);
        assertEquals("native_android", request.header("X-Appserver-platform"));
        // The header is passed as the assertion message, so a failure shows its whole value.
        assertTrue(request.header("User-Agent"), request.header("User-Agent").endsWith(";)"));
    }
}
