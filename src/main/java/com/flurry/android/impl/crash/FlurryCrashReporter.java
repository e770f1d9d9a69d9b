package com.flurry.android.impl.crash;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Registers a default uncaught exception handler that passes uncaught exceptions on to all
 * added handlers and then to the previous default handler
 */
public final class FlurryCrashReporter {

    // Used to get a weak reference to UncaughtExceptionHandlers
    private final Map<Thread.UncaughtExceptionHandler, Void> exceptionHandlerMap = new WeakHashMap<Thread.UncaughtExceptionHandler, Void>();

    private final Thread.UncaughtExceptionHandler defaultExceptionHandler;
    private static FlurryCrashReporter instance;

    /**
     * Singleton pattern
     *
     * @return instance of FlurryCrashReporter
     */
    public static synchronized FlurryCrashReporter getInstance() {
        if (instance == null) {
            instance = new FlurryCrashReporter();
        }
        return instance;
    }

    public static synchronized void destroyInstance() {
        if (instance != null) {
            instance.terminate();
        }
        // Cleared so the next getInstance installs a new handler and captures the current default.
        instance = null;
    }

    /**
     * Adds the exception handler to the set of handlers
     *
     * @param exceptionHandler exception handler to add
     */
    public void addExceptionHandler(UncaughtExceptionHandler exceptionHandler) {
        synchronized (exceptionHandlerMap) {
            // Keys are held weakly, so callers must keep their own reference or the handler may be
            // dropped. Adding the same handler twice keeps one entry.
            exceptionHandlerMap.put(exceptionHandler, null);
        }
    }

    /**
     * Removes the specified exception handler
     *
     * @param exceptionHandler exception handler to remove
     */
    public void removeExceptionHandler(UncaughtExceptionHandler
                    exceptionHandler) {
        synchronized(exceptionHandlerMap) {
            exceptionHandlerMap.remove(exceptionHandler);
        }
    }

    /**
     * Returns a copy of the set of handlers to which the uncaught exception should be passed
     *
     * @return exceptionHandlerSet
     */
    private Set<UncaughtExceptionHandler> getExceptionHandlerSet() {
        synchronized (exceptionHandlerMap) {
            // Copy under the lock so handlers run without holding it; a handler that adds or
            // removes handlers cannot disturb the loop, and weakly held keys cannot vanish
            // mid-iteration.
            return new HashSet<UncaughtExceptionHandler>(exceptionHandlerMap.keySet());
        }
    }

    private FlurryCrashReporter() {
        // Register a default uncaught exception handler and remember the old one
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Reads the old default before replacing it; this runs once per instance and affects every
        // thread in the process.
        Thread.setDefaultUncaughtExceptionHandler(new DefaultUncaughtExceptionHandler());
    }

    private void terminate() {
        // Restores the handler captured at construction.
        Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
    }

    /**
     * Passes the exception on to every added exception handler
     *
     * @param t
     *            The thread to send a copy to.
     * @param e
     *            The exception to send a copy of.
     */
    private void callUncaughtExceptionHandlers(final Thread t, final Throwable e) {
        // Iteration order of the copy is unspecified.
        Set<Thread.UncaughtExceptionHandler> handlerSet = getExceptionHandlerSet();
        for (Thread.UncaughtExceptionHandler uncaughtExceptionHandler : handlerSet) {
            try {
                uncaughtExceptionHandler.uncaughtException(t, e);
            }
            catch (Throwable handlerException) {
                // Failures of a handler are ignored so the remaining handlers still run
            }
        }
    }

    private void callDefaultUncaughtExceptionHandler(final Thread t, final Throwable e) {
        // Null when no default handler was set before construction.
        if (defaultExceptionHandler != null) {
            try {
                defaultExceptionHandler.uncaughtException(t, e);
            }
            catch (Throwable handlerException) {
                // Failures of the previous default handler are ignored
            }
        }
    }

    private final class DefaultUncaughtExceptionHandler implements UncaughtExceptionHandler {

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
                // Added handlers run first and the previous default handler runs last, so every
                // added handler sees the exception before it.
                callUncaughtExceptionHandlers(thread, ex);

                callDefaultUncaughtExceptionHandler(thread, ex);
        }

    }
}
