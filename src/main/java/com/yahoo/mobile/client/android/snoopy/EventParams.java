package com.yahoo.mobile.client.android.snoopy;

import java.util.HashMap;

/**
 * Plain HashMap of event parameters, so a later put under the same key replaces the earlier value
 * and null keys or values are accepted.
 */
public class EventParams extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    /**
     * Adds a key-valued pair to the EventParams.
     *
     * <p>Sample usage:
     *
     * <pre>
     * params.put(&quot;key&quot;, &quot;value&quot;);
     * params.put(&quot;key&quot;, 1234);
     * </pre>
     *
     * @param key
     *            the key of the parameter to store
     * @param value
     *            the value of to store, which can be a string, int or boolean
     */
    public void addToStore(String key, Object value) {
        // Same as put; the map takes whatever value it is given, without checking its type.
        put(key, value);
    }
}
