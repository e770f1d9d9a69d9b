package com.flurry.android.impl.core.event;

import android.text.TextUtils;

import com.flurry.android.impl.core.FlurryCore;
import com.flurry.android.impl.core.collections.ArrayListMultimap;
import com.flurry.android.impl.core.reference.EquatableWeakReference;
import com.flurry.android.impl.core.util.SafeRunnable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
* A generic event manager. Create an event, pass it to the EventManager to be propogated to any listeners
* that are listening for event types of that event.
* 
* Thread safety: adding, removing and looking up listeners is synchronized. Posting takes a copy of the
* current listeners and notifies each of them on the background handler.
* 
*/
public class EventManager {
	/**
	 * Forward map from event name to listener references, kept in step with the reverse map below.
	 * Every add and remove updates both, so a listener can be removed from all events without
	 * scanning every name.
	 */
	private final ArrayListMultimap<String, EquatableWeakReference<EventListener<?>>> fForwardMap = new ArrayListMultimap<String, EquatableWeakReference<EventListener<?>>>();
	/**
	 * Weak references mean registering a listener does not keep it alive.
	 */
	private final ArrayListMultimap<EquatableWeakReference<EventListener<?>>, String> fReverseMap = new ArrayListMultimap<EquatableWeakReference<EventListener<?>>, String>();

	private static EventManager sInstance = null;
	
	/**
	 * Get the singleton EventManager
	 * 
	 * @return singleton EventManager
	 */
	public synchronized static EventManager getInstance() {
		// Created lazily under the class lock, so concurrent first calls get the same instance.
		if (sInstance  == null) {
			sInstance = new EventManager();
		}
			
		return sInstance;
	}
	
	/**
	 * Destroy the singleton EventManager
	 */
	public synchronized static void destroyInstance() {
		if (sInstance != null) {
			// Listeners are cleared before the instance is dropped, so code still holding the old
			// manager can no longer reach them.
			sInstance.removeAllListeners();
			sInstance = null;
		}	
	}
	
	/**
	 * Private constructor - use getInstance() to access this singleton.
	 */
	private EventManager() {
	}
	
	/**
	 * Add a listener for an event 
	 * 
	 * @param eventName The String that uniquely identifies the event
	 * @param listener An EventListener that will be notified when an Event with this name is posted
	 */
	public synchronized void addListener(String eventName, EventListener<?> listener) {
		// Null or empty names and null listeners are ignored without error.
		if (!TextUtils.isEmpty(eventName) && (listener != null)) {
			
			// A fresh wrapper is built on each call. The duplicate check here and later removals
			// rely on it comparing equal to the stored one.
			EquatableWeakReference<EventListener<?>> listenerRef = new EquatableWeakReference<EventListener<?>>(listener);

			// Only add it if it hasn't already been added.
			// Otherwise, subscribing twice to the same event would mean we would receive two notifications for the 
			// same event.
			if (!fForwardMap.containsEntry(eventName, listenerRef)) {
				fForwardMap.put(eventName, listenerRef);
				fReverseMap.put(listenerRef, eventName);
			}
		}
	}
	
	/**
	 * Remove an EventListener for a given eventName.
	 * 
	 * @param eventName The name of the event
	 * @param listener The EventListener you wish to remove
	 */
	public synchronized void removeListener(String eventName, EventListener<?> listener) {
		if (!TextUtils.isEmpty(eventName)) {
			EquatableWeakReference<EventListener<?>> listenerRef = new EquatableWeakReference<EventListener<?>>(listener);
			
			fForwardMap.remove(eventName, listenerRef);
			fReverseMap.remove(listenerRef, eventName);
		}
	}
	
	/**
	 * Just delete all the EventListeners for a given event name.
	 * 
	 * @param eventName the eventName who's listeners you want to remove.
	 */
	public synchronized void removeListener(String eventName) {
		if (!TextUtils.isEmpty(eventName)) {
			List<EquatableWeakReference<EventListener<?>>> registrations = fForwardMap.get(eventName);
			for (EquatableWeakReference<EventListener<?>> listenerRef : registrations) {
				// Reverse entries are cleared while the forward list is still there to enumerate
				// them, and only then is the name dropped.
				fReverseMap.remove(listenerRef, eventName);
			}
			fForwardMap.removeAll(eventName);
		}
	}
	
	/**
	 * Remove a EventListener for all events.
	 * 
	 * @param listener EventListener you want to remove
	 */
	public synchronized void removeListener(EventListener<?> listener) {
		if (listener != null) {
			EquatableWeakReference<EventListener<?>> listenerRef = new EquatableWeakReference<EventListener<?>>(listener);

			List<String> keys = fReverseMap.get(listenerRef);
			for (String key : keys) {
				// The names come from the reverse map, so only those forward lists are touched.
				fForwardMap.remove(key, listenerRef);
			}
			fReverseMap.removeAll(listenerRef);
		}
	}
	
	/**
	 * Clean up ALL the listeners for all the events! 
	 *  
	 */
	public synchronized void removeAllListeners() {
		fForwardMap.clear();
		fReverseMap.clear();
	}
	
	/**
	 * Get the number of EventListeners registered for a given eventname
	 * 
	 * @param eventName The eventname
	 * @return The number of EventListeners, 0 for a null or empty eventname
	 */
	public synchronized int getListenerCount(String eventName) {
		// Collected listeners still count until getListeners prunes them.
		return TextUtils.isEmpty(eventName) ? 0 : fForwardMap.get(eventName).size();
	}

	/**
	 * Get a list of EventListeners for a given eventname
	 * 
	 * @param eventName The eventname
	 * @return A copy of the live EventListeners, or an empty list for a null or empty eventname
	 */
	public synchronized List<EventListener<?>> getListeners(String eventName) {
		List<EventListener<?>> listeners;
		if (TextUtils.isEmpty(eventName)) {
			listeners = Collections.emptyList();
		} else {
			listeners = new ArrayList<EventListener<?>>();
			final List<EquatableWeakReference<EventListener<?>>> listenerRefs = fForwardMap.get(eventName);
			Iterator<EquatableWeakReference<EventListener<?>>> iter = listenerRefs.iterator();
			while (iter.hasNext()) {
				final EventListener<?>listener = iter.next().get();
				if (listener == null) {
					// This EventListener was garbage collected, drop its reference for this event name.
					iter.remove();
				} else {
					listeners.add(listener);
				}
			}
		}
		return listeners;
	}
	
	/**
	 * Notify listeners of an Event
	 * 
	 * @param event to notify listeners of
	 */
	public void post(final Event event) {
		if (event != null) {
			// Get a copy of the current listeners so that if they're modified 
			// during the Event notification they don't get concurrent modification exceptions
			List<EventListener<?>> listeners = getListeners(event.getEventName());
			
			// Notify the copy of the listeners.
			for (final EventListener<?> listener : listeners) {
				// Each listener runs in its own task, so post returns before any listener is
				// notified. A listener removed after the snapshot may still receive this event,
				// and the task keeps it reachable until it runs.
				FlurryCore.getInstance().postOnBackgroundHandler(new SafeRunnable() {
					@Override
					public void safeRun() {
						listener.notify(event);
					}
				});
			}
		}
	}

}
