package com.flurry.android.impl.core.event;

/**
 * Receives the events it is registered for with EventManager.addListener. Notifications arrive on
 * the background thread.
 *
 * @param <T> the kind of event the listener expects
 */
public interface EventListener<T extends Event> {
    /**
     * Called for each posted event whose name this listener is registered for.
     */
    void notify(Event event);
}
