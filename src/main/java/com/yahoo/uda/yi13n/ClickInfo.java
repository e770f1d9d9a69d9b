package com.yahoo.uda.yi13n;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Class for holding Click Info. This is a subset of the keyValueContainer class. This is basically
 * a data structure to store validated ULT params.
 * 
 */
public class ClickInfo extends KeyValueContainer {

	/*
	 * The click info is a map that contains the elements of the current click.
	 * JSON representation of the click info.
	 */
	public String toJSON() {
		// Keys and values come straight from the backing map; stored nulls were already replaced
		// by "".
		JSONObject o = new JSONObject(this.getMap());
		return o.toString();
	}

	/**
	 * Get an instance of clickinfo from a JSON string.
	 * 
	 * @param JSON
	 * @return ClickInfo
	 */
	public static ClickInfo fromJSON(String JSON) throws JSONException {
		ClickInfo ci = new ClickInfo();
		try {
			// Parse errors propagate to the caller; no partial ClickInfo is returned.
			JSONObject o = new JSONObject(JSON);
			Iterator<String> it = o.keys();
			String key;
			while (it.hasNext()) {
				key = it.next();
				// Bypasses ULT key validation, so keys from JSON are kept as given.
				ci._addPairInternal(key, o.get(key));
			}
		} catch (JSONException e) {
			throw e;
		}
		return ci;
	}

}
