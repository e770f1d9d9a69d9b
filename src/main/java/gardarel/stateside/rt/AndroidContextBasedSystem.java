/*
 * Serves collaborators to command code from a read-only view of a registry's map, keyed by name;
 * class-based lookup uses the class's fully qualified name as the key.
 */
package gardarel.stateside.rt;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import gardarel.stateside.noandr.ASystem;

class AndroidContextBasedSystem implements ASystem {

	/** Weak, so the registry that holds this system does not keep its context key alive. */
	private final WeakReference<Context> ctx;
	private final Map<String, Object> collaborators;
	
	AndroidContextBasedSystem(Context ctx, Map<String, Object> unmodifiableRegistry) {
		this.ctx = new WeakReference<Context>(ctx);
		this.collaborators = unmodifiableRegistry;
	}
	
	public Object getCollaborator(String name) {
		if( name == null ) {
			throw new NullPointerException("Collaborator name is null");
		}
		
		return collaborators.get(name);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> T getCollaborator(Class<T> clazz) {
		if( clazz == null ) {
			throw new NullPointerException("Collaborator class is null");
		}
		
		// Objects registered without an explicit name are keyed by their runtime class name, so
		// they are found only through that exact class.
		return (T) getCollaborator(clazz.getName());
	}

}
