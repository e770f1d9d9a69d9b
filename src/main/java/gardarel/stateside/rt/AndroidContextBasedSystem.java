package gardarel.stateside.rt;

import android.content.Context;

import java.util.Map;

import gardarel.stateside.noandr.ASystem;

/**
 * Resolves collaborators by name from the registry view of a context.
 */
class AndroidContextBasedSystem implements ASystem {

	private final Context ctx;
	private final Map<String, Object> collaborators;
	
	AndroidContextBasedSystem(Context ctx, Map<String, Object> unmodifiableRegistry) {
		this.ctx = ctx;
		this.collaborators = unmodifiableRegistry;
	}
	
	/**
	 * Returns null when nothing is registered under the name, including in every broader scope.
	 */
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
		
		// Type lookups use the fully qualified class name, matching Registry.register(Object).
		return (T) getCollaborator(clazz.getName());
	}

}
