package com.yahoo.uda.yi13n;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class KeyValueContainer {

	/** The internal storage of key-value data */
	private Map<String, Object> map;
	
	//approximate number of bytes added to this KeyValueContainer's map,
	//updated on every addition.

	private int sizeInBytes;


	public KeyValueContainer() {
		// ConcurrentHashMap rejects null keys and values, hence the null guards before every put.
		map = new ConcurrentHashMap<String,Object>();
		sizeInBytes = 0;

	}

	/**
	 * This method is used to add key/value pairs to the underlying data
	 * structure. If the validation scheme fails for the key and value pair, the
	 * addition will fail.
	 * 
	 * @param key
	 * @param value
	 */
	public void addPair(String key, Object value) {
		// Prevent collision with internal key
		if(key != null && key.equals("outcm")) {
			// The key is rejected and only logged; the pair is not stored.
			InternalLogger.log("YI13N ERROR: Invalid page parameter key: outcm. User should never use the key outcm");
		} else {
			put(key, value);
		}
	}

	/**
	 * Adds the pair without key validation; null values are stored as "".
	 */
	protected void _addPairInternal(String key, Object val) {
		// Null keys are silently dropped.
		if (key == null)
			return;
		if (val == null)
			val = "";
		map.put(key, val);
		doAccounting(key, val);
	}

	/**
	 * Adds the pair if the key is a valid ULT key; null values are stored as "".
	 */
	public Object put(String key, Object value) {
		//make sure the page parameter key value is valid
		if(ULTUtils.isValidULTKey(key) && key != null) {
			// The original value is returned below even when a null was stored as "".
			Object stored = value;
			if(stored == null)
				stored = "";
			map.put(key, stored);
			/*
			 * Do counting / size approximation
			 */
			doAccounting(key, stored);
		}		
		//return the param passed in, regardless
		return value;
	}

	/**
	 * @param key
	 * @return get the object associated with the key.
	 */
	public Object get(String key) {
		return map.get(key);
	}

	/**
	 * @return get the actual Map that contains the key-value data.
	 */
	public Map<String, Object> getMap() {
		return map;
	}

	/**
	 * Approximates the size in bytes of this container by data type. Keys and
	 * strings count their length, numeric and character types their width.
	 */
	private void doAccounting(String key, Object value) {
		// Size grows on every add, even when a key is overwritten, so repeated keys are counted
		// twice.
		sizeInBytes += key.length();
		if(value instanceof String)
			sizeInBytes += ((String) value).length();
		else if (value instanceof Integer || value instanceof Float) {
			sizeInBytes += 4;
		} else if (value instanceof Short || value instanceof Character) {
			sizeInBytes += 2;
		} else if (value instanceof Long || value instanceof Double) {
			sizeInBytes += 8;
		} else {
			//other types are not counted
		}
	}
}
