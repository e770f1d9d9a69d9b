package com.yahoo.uda.yi13n;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to represent basic events for the YI13N framework.
 */
@SuppressWarnings("unused")
public class Event {
	/**
	 * Defaults here are overwritten by initData in every constructor.
	 */
	public long spaceid = 0;

	public EventType type;

	// time - seconds of event creation
	public int timestamp = 0;

	// time - fractional part of event creation time
	public int timestamp_ms = 0;

	// ULT to describe the meaning of click fields
	public ULTContext ult = null;

	/** A stack-trace, if this event is an exception */
	public String exceptionStackTrace = null;

	/** The class name of the thrown exception */
	public String exceptionName = null;

	/** The "reason" string of the exception, if provided */
	public String exceptionReason = null;

	/** Was this the first event generated after SDK install? */
	public boolean firstEventEver = false;

	/** LocationContext */
	public LocationContext location = null;

	/** Telemetry */
	public TelemetryContext telemetry = null;

	public YI13N.EventPriority priority;

	/**
	 * possible types of events
	 */
	public enum EventType {

		// Pageviews
		PAGEVIEW,

		// Events
		EVENT,

		// Clicks
		CLICK,

		/**
		 * Linkviews.
		 */
		LINKVIEWS,

		/**
		 * Dummy, used for triggering sessionization during transitions
		 */
		DUMMY,
		EXCEPTION,
		ORIENTATION_CHANGE,
		TELEMETRY;

		/*
		 * Short-hand for the type.
		 */

		@Override
		public String toString() {
			// Short codes are the "t" value in toJSONObject; changing them changes the serialized
			// form.
			String s = "";
			switch (this) {
			case PAGEVIEW:
				s = "pv";
				break;
			case EVENT:
				s = "ev";
				break;
			case CLICK:
				s = "cl";
				break;
			case LINKVIEWS:
				s = "lv";
				break;
			case DUMMY:
				s = "dummy";
				break;
			case EXCEPTION:
				s = "exception";
				break;
			case ORIENTATION_CHANGE:
				s = "orient_change";
				break;
			case TELEMETRY:
				s = "telemetry";
				break;
			}
			return s;
		}
	}

	/**
	 * Represents a generic event, such as paging, page action, click, link.
	 * This constructor will assign the current time as the Event's timestamp,
	 * and lastly, assign the event the type assigned in the eventType param.
	 */
	public Event(EventType eventType, long spaceID) {
		// Defaults to INFO priority with no ULT context.
		initData(eventType, spaceID, YI13N.EventPriority.INFO, null);
	}

	/**
	 * Creates and assigns the param values to this event. This method will
	 * assign the current time as this event's timestamp.
	 */
	public Event(EventType eventType, long spaceID, YI13N.EventPriority pri) {
		initData(eventType, spaceID, pri, null);
	}

	/**
	 * Creates and assigns the param values to this event. This method will
	 * assign the current time as this event's timestamp.
	 */
	public Event(EventType eventType, long spaceID, YI13N.EventPriority pri,
			ULTContext ult) {
		initData(eventType, spaceID, pri, ult);
	}

	/*
	 * This constructor allows passing in a timestamp.
	 */
	public Event(EventType eventType, long spaceID, YI13N.EventPriority pri,
			ULTContext ult, int timestamp, int timestamp_ms) {
		initData(eventType, spaceID, pri, ult, timestamp, timestamp_ms);
	}

	/**
	 * @param location
	 *            the location data to set
	 */
	public void setLocation(LocationContext location) {
		this.location = location;
	}

	/**
	 * @param telemetry
	 *            the telemetry to set
	 */
	public void setTelemetry(TelemetryContext telemetry) {
		this.telemetry = telemetry;
	}

	/**
	 * Constructor helper
	 */
	private void initData(EventType eventType, long spaceID,
			YI13N.EventPriority pri, ULTContext ult) {
		// get the current epoch time, and parse it into the time_seconds and
		// time_milliseconds.
		long now = System.currentTimeMillis();
		// Epoch seconds fit int until 2038; past that this cast overflows.
		int time_seconds = (int) (now / 1000);
		// Remainder only, always 0..999. Example: 1700000000123 gives 1700000000 s and 123 ms.
		int time_milli_seconds = (int) (now % 1000);

		initData(eventType, spaceID, pri, ult, time_seconds, time_milli_seconds);

	}

	/**
	 * Leaves location null when the tracker has no fix.
	 */
	protected void annotateLocation() {
		// add location fields to the event
		this.location = LocationTracker.getInstance().getLastLocation();
		if (YI13N.getInstance().getConsoleLoggingEnabled()
				&& this.location == null)
			InternalLogger
					.log("Event: try to annotate the event with location but failed since no location data is available");
	}

	private void initData(EventType eventType, long spaceID,
			YI13N.EventPriority pri, ULTContext ult, int timestamp,
			int timestamp_ms) {
		this.type = eventType;
		this.spaceid = spaceID;
		this.timestamp = timestamp;
		this.timestamp_ms = timestamp_ms;
		this.priority = pri;
		this.ult = ult;
	}

	/**
	 * @return the JSONObject corresponding to this event.
	 */
	public JSONObject toJSONObject() {
		JSONObject j = new JSONObject();
		try {
			// Keys "t", "s", "_ts", "_ms" are always written; the others only when their source is
			// non-null.
			j.put("t", this.type.toString());
			j.put("s", this.spaceid);
			j.put("_ts", this.timestamp);
			j.put("_ms", this.timestamp_ms);

			// V2 ULT tags
			if (this.ult != null && this.ult.pp != null)
				j.put("pp", new JSONObject(this.ult.pp.getMap()));
			if (this.ult != null && this.ult.lv != null)
				j.put("lv", this.ult.lv.toJSONArray());
			if (this.ult != null && this.ult.ci != null)
				j.put("ci", new JSONObject(this.ult.ci.getMap()));

			// append exception info
			if (exceptionStackTrace != null) {
				j.put("_err_st", exceptionStackTrace);
			}
			if (exceptionName != null) {
				j.put("_err_nm", exceptionName);
			}
			if (exceptionReason != null) {
				j.put("_err_rs", exceptionReason);
			}
			//add location info
			if (location != null)
				j.put("_loc", location.toJSON());
			
			//add telemetry info
			if (telemetry != null)
				j.put("_telemetry", telemetry.toJSON());
		} catch (JSONException e) {
			// A failed put is only printed; the partially filled object is still returned.
			e.printStackTrace();
		}
		return j;
	}

}
