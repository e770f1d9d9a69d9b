/*
 * Checks that DependencyInjectionService hands out the application context, the SHA-256 id
 * generator and the message cache as those classes' own singletons, and one shared instance per
 * type for the bot list managers, parser, theme and deeplink managers, connectivity receiver and
 * contacts manager. The conversation chooser adapter can only be resolved after ChatChooserModule
 * is added with an activity, so that step comes last.
 */
package com.yahoo.presto.data;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;

import com.yahoo.presto.adapters.ChatChooserModule;
import com.yahoo.presto.adapters.PrestoConversationChooserAdapter;
import com.yahoo.presto.bot.BotListParser;
import com.yahoo.presto.bot.LiveBotListManager;
import com.yahoo.presto.bot.PreviewBotListManager;
import com.yahoo.presto.bot.SingleBotFetchManager;
import com.yahoo.presto.contacts.PrestoDeviceContactsManager;
import com.yahoo.presto.deeplink.DeeplinkManager;
import com.yahoo.presto.networking.ConnectivityChangeReceiver;
import com.yahoo.presto.theme.ThemeManager;
import com.yahoo.presto.utils.MessageIDGenerator;
import com.yahoo.presto.utils.SHA256IDGenerator;
import com.yahoo.presto.utils.TelemetryUtil;
import com.yahoo.squidi.DependencyInjectionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrestoModuleTest {

    @Test
    public void theModulesGiveOneSharedInstanceOfEachManager() {
        // The injected Context must be the very Application that Robolectric set up, compared by
        // identity.
        assertSame(RuntimeEnvironment.getApplication(), DependencyInjectionService.getInstance(Context.class));
        assertSame(SHA256IDGenerator.getInstance(), DependencyInjectionService.getInstance(MessageIDGenerator.class));
        assertSame(PrestoMessageCache.getInstance(), DependencyInjectionService.getInstance(PrestoMessageCache.class));
        // Asking twice and comparing identity checks that the service caches TelemetryUtil rather
        // than building one per request.
        assertSame(DependencyInjectionService.getInstance(TelemetryUtil.class), DependencyInjectionService.getInstance(TelemetryUtil.class));
        // For each type, it first checks that the service returns an instance, using the class
        // name as the failure message, then that a second request returns the same object.
        for (Class<?> type : new Class<?>[]{LiveBotListManager.class, PreviewBotListManager.class, SingleBotFetchManager.class,
                ThemeManager.class, BotListParser.class, DeeplinkManager.class, ConnectivityChangeReceiver.class,
                PrestoDeviceContactsManager.class}) {
            assertNotNull(type.getName(), DependencyInjectionService.getInstance(type));
            assertSame(type.getName(), DependencyInjectionService.getInstance(type), DependencyInjectionService.getInstance(type));
        }
        // The live and preview list managers are separate types and must not resolve to one shared
        // object.
        assertNotSame(DependencyInjectionService.getInstance(LiveBotListManager.class),
                DependencyInjectionService.getInstance(PreviewBotListManager.class));

        // ChatChooserModule needs an activity, so one is built without being started, and the
        // module is registered before the adapter is looked up.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        DependencyInjectionService.addModule(new ChatChooserModule(activity));
        assertSame(DependencyInjectionService.getInstance(PrestoConversationChooserAdapter.class),
                DependencyInjectionService.getInstance(PrestoConversationChooserAdapter.class));
    }
}
