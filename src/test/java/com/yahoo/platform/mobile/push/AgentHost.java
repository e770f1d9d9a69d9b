package com.yahoo.platform.mobile.push;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part for the push tests: Robolectric only records startService, so this runs each
 * started service (one instance per class, as the system keeps it) and the main looper, while the
 * dispatcher, HTTP and socket threads run for real. The push SDK keeps its state in statics that
 * outlive a test's application; {@link #reset()} forgets them, as a new process would.
 */
public final class AgentHost {

    /** What a test waits for. */
    public interface Condition {
        boolean met() throws Exception;
    }

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name: the first start creates the service and later starts reuse that
     * instance.
     */
    private final Map<String, ServiceController<? extends Service>> mServices =
            new HashMap<String, ServiceController<? extends Service>>();
    /**
     * One counter for all services, so each start id is higher than the one before.
     */
    private int mStartId;

    /** Forgets the push SDK's process state. */
    public static void reset() throws Exception {
        ((List<?>) field(PushAgentReceiver.class, "startAgentReqs").get(null)).clear();
        field(PushAgentReceiver.class, "isElectOngoing").set(null, false);
        field(YSNPAPI.class, "sHasStart").set(null, false);
        field(NetworkHelper.class, "currentType").set(null, -1);
        field(PushAgentService.class, "hasDestroyed").set(null, false);
        String push = "com.yahoo.platform.mobile.crt.service.push.";
        for (String name : new String[] { "sADMPush", "sGCMPush", "sTCPPush" }) {
            // With the channel singletons null, the next getInstance builds them on this test's
            // application.
            field(Class.forName(push + "RTPushService"), name).set(null, null);
        }
        field(Class.forName(push + "SdkSharedPreferences"), "sInstance").set(null, null);
        field(Class.forName("com.yahoo.platform.mobile.messaging.smart.YSmartNotificationManager"),
                "sYSmartNotificationManager").set(null, null);
    }

    /**
     * Runs the main looper and the started services until the condition holds.
     */
    public void runUntil(String what, Condition condition) throws Exception {
        // A 20-second deadline; the test fails naming what it waited for.
        long deadline = System.currentTimeMillis() + 20000;
        // The condition is checked before each round, so one that already holds returns without
        // running anything.
        while (!condition.met()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // A started service may start others; all are drained, with the looper idled after
            // each start so its posted work runs first.
            while ((started = shadowOf(mApp).getNextStartedService()) != null) {
                start(started);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The pause lets the real dispatcher, HTTP and socket threads make progress between
            // rounds.
            Thread.sleep(20);
        }
    }

    /** The broadcasts sent so far with this action, oldest first. */
    public List<Intent> broadcasts(String action) {
        List<Intent> found = new java.util.ArrayList<Intent>();
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** The running instance of a service started so far, or null. */
    public Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = mServices.get(type.getName());
        return controller == null ? null : controller.get();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws Exception {
        // Only explicit intents can be run: an intent without a component throws here.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = mServices.get(name);
        if (controller == null) {
            // The service is created only once. Later intents reach the running instance through
            // onStartCommand alone, as they would on a device.
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            mServices.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++mStartId);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // The reset fields are private to the SDK classes.
        field.setAccessible(true);
        return field;
    }
}
