/*
 * Sets up a Registry against the Robolectric application and sends commands to control-state
 * classes through its scheduler. Each test checks the result or exception a command ends in, and
 * the thread that delivers it. Forwarding passes its command to Answering with
 * requestTransitionTo, and Answering looks up the Greeter registered with the registry to build
 * the reply; Failing throws. Recorder captures whichever callback arrives, along with its thread,
 * and await polls the main looper until one does. The last test checks that the registry does not
 * keep a context wrapper reachable.
 */
package gardarel.stateside.rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gardarel.stateside.noandr.CommandExecution;
import gardarel.stateside.noandr.ControlState;

@RunWith(RobolectricTestRunner.class)
public class RegistryTest {

    /**
     * The collaborator Answering fetches by class; it must be registered before a command reaches
     * Answering.
     */
    public static class Greeter {
        String greet(String name) {
            return "hello " + name;
        }
    }

    /** Hands every command on to {@link Answering}. */
    public static class Forwarding implements ControlState {
        @Override
        public Object onCommand(Object command, CommandExecution exec) {
            // The returned null is not what the handler receives; the first test expects
            // Answering's reply.
            exec.requestTransitionTo(Answering.class, command);
            return null;
        }
    }

    public static class Answering implements ControlState {
        @Override
        public Object onCommand(Object command, CommandExecution exec) {
            // The command arrives unchanged through the transition, so "world" becomes "hello
            // world".
            return exec.getSystem().getCollaborator(Greeter.class).greet((String) command);
        }
    }

    public static class Failing implements ControlState {
        @Override
        public Object onCommand(Object command, CommandExecution exec) {
            throw new IllegalStateException("cannot " + command);
        }
    }

    private static class Recorder implements ResultHandler<String> {
        /**
         * Null means nothing has arrived yet; either a result or an exception fills it, so await
         * stops on both.
         */
        final AtomicReference<Object> outcome = new AtomicReference<Object>();
        /**
         * The thread that ran the callback, compared against the main looper's thread.
         */
        Thread thread;

        @Override
        public void handleResult(String result) {
            thread = Thread.currentThread();
            outcome.set(result);
        }

        @Override
        public void handleException(Exception e) {
            thread = Thread.currentThread();
            outcome.set(e);
        }

        Object await() throws InterruptedException {
            // A five-second deadline; on timeout this returns null, and the test's assertions then
            // fail.
            long end = System.currentTimeMillis() + 5000;
            while (outcome.get() == null && System.currentTimeMillis() < end) {
                // Running the main looper lets a delivery posted there execute.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            return outcome.get();
        }
    }

    @Test
    public void commandIsForwardedByATransitionAndItsResultReachesTheMainLooper() throws Exception {
        Registry registry = Registry.init(RuntimeEnvironment.getApplication(), true);
        registry.register(new Greeter());
        Recorder recorder = new Recorder();

        // The command enters at Forwarding with "world"; the Greeter registered just above serves
        // Answering.
        registry.getScheduler().setStateDeliverCommand(Forwarding.class, "world", recorder);

        assertEquals("hello world", recorder.await());
        assertSame(Looper.getMainLooper().getThread(), recorder.thread);
    }

    @Test
    public void exceptionOfACommandReachesTheHandler() throws Exception {
        // No Greeter is registered here, because Failing never asks for one.
        Registry registry = Registry.init(RuntimeEnvironment.getApplication(), false);
        Recorder recorder = new Recorder();

        registry.getScheduler().setStateDeliverCommand(Failing.class, "work", recorder);

        Object outcome = recorder.await();
        // The handler gets the thrown exception itself, with its class and message intact.
        assertEquals(IllegalStateException.class, outcome.getClass());
        assertEquals("cannot work", ((Exception) outcome).getMessage());
        assertSame(Looper.getMainLooper().getThread(), recorder.thread);
    }

    @Test
    public void aContextNoLongerInUseIsNotKeptByItsRegistry() throws Exception {
        // A fresh wrapper is reachable only through this local variable, unlike the application,
        // which stays alive.
        Context screen = new ContextWrapper(RuntimeEnvironment.getApplication());
        Registry.init(screen, false).register(new Greeter());
        WeakReference<Context> gone = new WeakReference<Context>(screen);
        screen = null;
        // Up to 50 rounds of gc plus a 20 ms sleep, because System.gc only requests a collection.
        for (int i = 0; i < 50 && gone.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(gone.get());
    }
}
