package com.flurry.android.impl.core.event;

import android.text.TextUtils;

/**
 * The abstract base class you extend when you need to create a new event to pass to the 
 * event manager.  Contains a getEventName method. 
 */
public abstract class Event {
	/**
	 * Stores the event name of the message.
	 */
	protected String fEventName = "com.flurry.android.sdk.ReplaceMeWithAProperEventName";
	
	/**
	 * Must be constructed by subclasses. If they try to pass null or empty string, an
	 * IllegalArgumentException is thrown.
	 * 
	 * @param eventName Must be a legal string for Event.getEventName
	 */
	public Event(String eventName) {
		// TextUtils.isEmpty treats null and "" alike, so both are rejected and the placeholder
		// default name never survives construction.
		if (TextUtils.isEmpty(eventName)) {
			throw new IllegalArgumentException("Event must have a name!");
		}
		
		fEventName = eventName;
	}
	
	/**
	 * Get the String that represents an event.
	 * @return The String representing the event.
	 */
	public String getEventName() {
		return fEventName;
	}
	
	/**
	 * basic convenience method to post an event to the even manager.
	 */
	public void post() {
		// getInstance creates a fresh, listener-free manager if the old one was destroyed, so
		// posting after destroyInstance notifies nobody.
		EventManager.getInstance().post(this);
	}
}
