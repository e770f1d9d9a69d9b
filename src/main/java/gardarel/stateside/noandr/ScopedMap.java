/*
 * String-keyed map whose reads fall back to an enclosing scope, so an inner scope can add or
 * override entries over the outer ones.
 */
package gardarel.stateside.noandr;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ScopedMap extends HashMap<String, Object> {
	
	private static final long serialVersionUID = 1L;
	private Map<String, Object> broaderScope;
	
	public ScopedMap(ScopedMap broaderScope) {
		this.broaderScope = broaderScope != null ? broaderScope : null;
	}

	@Override
	public Object get(Object key) {
		Object v = super.get(key);
		// A key absent here, or mapped to null, is looked up in the broader scope.
		if( v == null ) {
			if( broaderScope != null ) {
				v = broaderScope.get(key);
			} else {
				v = null;
			}
		}
		
		return v;
	}
	
	public Map<String, Object> unmodifiable() {
		return Collections.unmodifiableMap(this);
	}
}
