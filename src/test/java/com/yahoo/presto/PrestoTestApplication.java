package com.yahoo.presto;

import com.yahoo.android.yconfig.internal.ConfigManagerImpl;
import com.yahoo.mobile.client.android.snoopy.YSNSnoopy;
import com.yahoo.mobile.client.share.account.TestAccounts;
import com.yahoo.mobile.client.share.crashmanager.YCrashManager;
import com.yahoo.presto.bot.PrestoConversationListStorage;
import com.yahoo.presto.firebase.PrestoFCMRegistrationService;
import com.yahoo.presto.utils.AccountUtils;
import com.yahoo.presto.utils.PreferenceUtils;
import com.yahoo.squidi.DependencyInjectionService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import org.acra.ACRA;
import org.greenrobot.eventbus.EventBus;
import org.robolectric.TestLifecycleApplication;

import standin.StandInServer;

/**
 * The app as each of its tests starts it, as in a new process: the singletons an earlier test's
 * app left (dependency injection, the account SDK, the config manager, the event bus, the app's
 * caches) are forgotten first, and the stand-in server is up before the app calls it. After the
 * test, its FCM registration recheck is waited for, and the SDKs the app started once for the
 * whole process (Snoopy, the crash manager and ACRA, with their crash handler) are forgotten, so
 * that later tests set them up with their own ids.
 */
public class PrestoTestApplication extends PrestoApplication implements TestLifecycleApplication {

    /** The crash handler before the app's start-up put its own (logging, ACRA) in front of it. */
    private Thread.UncaughtExceptionHandler mHandlerBefore;

    @Override
    public void onCreate() {
        // Taken before super.onCreate puts its own handlers in front, so afterTest can put this
        // one back.
        mHandlerBefore = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // Started before super.onCreate because the app calls the server during its start-up.
            StandInServer.start();
            // Each forget nulls a static field so the next getInstance builds anew for this test's
            // application. A renamed field throws here and fails the start-up.
            forget(DependencyInjectionService.class, "instance");
            forget(ConfigManagerImpl.class, "sConfigManager");
            forget(EventBus.class, "defaultInstance");
            forget(PreferenceUtils.class, "sPreference");
            TestAccounts.forgetSdk();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // These caches live in static state across tests and are emptied through their own calls
        // rather than by reflection.
        PrestoConversationListStorage.conversationCache.evictAll();
        AccountUtils.setCookies(null);
        AccountUtils.setCurrentConversationId(this, null);
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        try {
            // The registration service's recheck (5 s) ends with the test that started it.
            Field recheck = PrestoFCMRegistrationService.class.getDeclaredField("isInCriticalLoop");
            recheck.setAccessible(true);
            // Waits at most 10 s, twice the recheck, polling every 50 ms. If the deadline passes,
            // the teardown goes on regardless.
            long deadline = System.currentTimeMillis() + 10000;
            while (((AtomicBoolean) recheck.get(null)).get() && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            forget(YSNSnoopy.class, "instance");
            forget(YCrashManager.class, "sInstance");
            forget(ACRA.class, "mApplication");
            forget(ACRA.class, "errorReporterSingleton");
            forget(ACRA.class, "configProxy");
            // Restoring it keeps ACRA's handler, tied to this test's application, from wrapping
            // the next test's handler.
            Thread.setDefaultUncaughtExceptionHandler(mHandlerBefore);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only for static fields, because setting an instance field with a null target throws.
     */
    private static void forget(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
