package com.flurry.android.impl.core.collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps each key to a list of values; a key is present while it has at least one value. Not
 * thread-safe: callers synchronize.
 */
public class ArrayListMultimap<K, V> {
    private final Map<K, List<V>> fMap = new HashMap<K, List<V>>();

    public boolean containsEntry(K key, V value) {
        List<V> values = fMap.get(key);
        // False for an absent key. contains compares by equals.
        return values != null && values.contains(value);
    }

    /**
     * Adds the value to the key's list; the same value may be added more than once.
     */
    public void put(K key, V value) {
        List<V> values = fMap.get(key);
        if (values == null) {
            values = new ArrayList<V>();
            fMap.put(key, values);
        }
        values.add(value);
    }

    /**
     * Removes one occurrence of the value, and the key with its last value.
     *
     * @return true if the entry was there
     */
    public boolean remove(K key, V value) {
        List<V> values = fMap.get(key);
        // V is generic, so this is remove(Object) even for Integer values: it removes by equality,
        // never by index.
        if (values == null || !values.remove(value)) {
            return false;
        }
        if (values.isEmpty()) {
            fMap.remove(key);
        }
        return true;
    }

    /**
     * @return the live list of the key's values, so changes through it change this map; an empty,
     * unmodifiable list if the key is absent. Never null.
     */
    public List<V> get(K key) {
        List<V> values = fMap.get(key);
        // The empty list is unmodifiable and adding to it throws, so add values to a new key with
        // put.
        return values != null ? values : Collections.<V>emptyList();
    }

    /**
     * Removes the key and all its values.
     */
    public void removeAll(K key) {
        // Does nothing for an absent key.
        fMap.remove(key);
    }

    public void clear() {
        fMap.clear();
    }
}
