package com.yahoo.uda.yi13n;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Class for holding the page params of an event. Like {@link ClickInfo}, a keyValueContainer of
 * validated ULT params.
 * 
 */
public class PageParams extends KeyValueContainer {

	/*
	 * JSON representation of the page params.
	 */
	public String toJSON() {
		// Keys and values are taken from the container's map as they are when this is called.
		JSONObject o = new JSONObject(this.getMap());
		return o.toString();
	}

	/**
	 * Get an instance of pageparams from a JSON string.
	 * 
	 * @param JSON
	 * @return PageParams
	 */
	public static PageParams fromJSON(String JSON) throws JSONException {
		PageParams pp = new PageParams();
		// Text that is not a JSON object throws JSONException here, before any pair is added.
		JSONObject o = new JSONObject(JSON);
		// An empty object gives empty params.
		Iterator<String> it = o.keys();
		String key;
		while (it.hasNext()) {
			// Values keep their JSON types: numbers stay numbers and nested objects stay
			// JSONObject.
			key = it.next();
			// Bypasses ULT key validation, so reserved keys such as outcm survive the round trip.
			pp._addPairInternal(key, o.get(key));
		}
		return pp;
	}

}
