package com.yahoo.presto;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.webkit.CookieManager;

import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.account.TestAccounts;
import com.yahoo.presto.bot.LiveBotListManager;
import com.yahoo.presto.utils.AccountUtils;
import com.yahoo.squidi.DependencyInjectionService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part for the app's tests: signing a user in as the sign-in screen does, and running
 * the main looper and the services the app (or FCM) started, which Robolectric only records, while
 * the app's threads and the stand-in server run for real.
 */
public final class TestHost {

    /**
     * Keeps one controller per service class name, as the system keeps one running instance. The
     * map is cleared when the application changes.
     */
    private static final Map<String, ServiceController<? extends Service>> sServices =
            new HashMap<String, ServiceController<? extends Service>>();
    private static Application sServicesApp;
    /**
     * Start ids keep growing across calls, so each start gets a new id as it would on a device.
     */
    private static int sStartId;

    private TestHost() {
    }

    /**
     * Signs the user in through the account SDK and, as PrestoSignInActivity does, keeps the
     * account's yahoo.com cookies for the app server; returns the yid.
     */
    public static String signIn(String login) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AccountManager accounts = AccountManager.getInstance(app);
        String yid = TestAccounts.signIn(accounts, login, "secret");
        // The cookies go through the WebView CookieManager so that the yahoo.com cookie string is
        // read as the sign-in screen reads it.
        accounts.getAccountSynchronized(yid).setCookiesInCookieManager(CookieManager.getInstance());
        AccountUtils.setCookies(CookieManager.getInstance().getCookie("yahoo.com"));
        AccountUtils.setLastActiveUserYID(app, yid);
        return yid;
    }

    /**
     * Waits for the app's live bot list and returns its manager.
     */
    public static LiveBotListManager liveBots() throws Exception {
        final LiveBotListManager live = DependencyInjectionService.getInstance(LiveBotListManager.class);
        await("the live bots", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return live.isReady();
            }
        });
        return live;
    }

    /**
     * Runs the main looper and the started services until the condition holds (20 s at most).
     */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        // The 20 s deadline is checked only between rounds, so a slow condition or service can
        // overrun it.
        long deadline = System.currentTimeMillis() + 20000;
        // The condition is checked first, so one that already holds returns without running the
        // looper.
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            // Each round runs queued main-looper work and newly started services, then sleeps 20
            // ms to let the app's real threads progress.
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            Thread.sleep(20);
        }
    }

    /**
     * Starts each service the app started since, one instance per service as the system keeps it.
     */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A new application means a new test, so controllers built for the old one are dropped.
        if (sServicesApp != app) {
            sServices.clear();
            sServicesApp = app;
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Intents without a component are resolved through the package manager, and any that
            // resolve to no service are skipped.
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
            if (name == null) {
                ResolveInfo resolved = app.getPackageManager().resolveService(intent, 0);
                name = resolved == null ? null : resolved.serviceInfo.name;
            }
            if (name == null) {
                continue;
            }
            ServiceController<? extends Service> controller = sServices.get(name);
            if (controller == null) {
                // A service is built and created once, and later starts of it only deliver
                // onStartCommand.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                sServices.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++sStartId);
            // Idles after each start so the work a service posts runs before the next intent.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
