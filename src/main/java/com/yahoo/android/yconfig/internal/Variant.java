/*
 * Holds one named variant's config values keyed by PropertyKey, plus the JSON it came from; put,
 * get and keySet pass through to a HashMap.
 */
package com.yahoo.android.yconfig.internal;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public class Variant {
	/**
	 * Keys match on domain and key, so putting the same pair again replaces the earlier value.
	 */
	HashMap<PropertyKey, String> mProperties = new HashMap<>();
	public JSONObject json;

	String name;

	public Variant(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String put(final PropertyKey key, final String value) {
		return mProperties.put(key, value);
	}

	public String get(final PropertyKey key) {
		return mProperties.get(key);
	}

	public Set<PropertyKey> keySet() {
		return mProperties.keySet();
	}

	@Override
	public String toString() {
		return name;
	}

}
