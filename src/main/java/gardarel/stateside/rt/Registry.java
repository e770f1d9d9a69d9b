/*
 * Keeps one registry per Android Context in a weak-keyed static map; each registry owns a
 * collaborator map, a state machine and the scheduler that drives it. Collaborators registered
 * here reach commands through the system object, whose read-only view also sees later
 * registrations. Lookups fall back to the root registry's data when one is set.
 */
package gardarel.stateside.rt;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

import gardarel.stateside.noandr.ASystem;
import gardarel.stateside.noandr.ScopedMap;

public class Registry {
	private static final String INTENT_EXTRA_CONTINUE = Registry.class.getName()+".continue";
	private static final String INTENT_EXTRA_CONTINUE_STATE = INTENT_EXTRA_CONTINUE+".state";
	private static final String INTENT_EXTRA_CONTINUE_STATE_SER = INTENT_EXTRA_CONTINUE+".stateSer";
	
	private static final Map<Context, Registry> scopedRegistries = new WeakHashMap<Context, Registry>();
	private static Registry root;
	
	/**
	 * Repeated calls with the same Context return the cached registry, and useHandler is ignored
	 * after the first call.
	 */
	public static synchronized Registry init(Context ctx, boolean useHandler) {
		Registry ctxRegistry = scopedRegistries.get(ctx);
		
		if( ctxRegistry == null ) {
			ctxRegistry = new Registry(ctx, root, useHandler);
			scopedRegistries.put(ctx, ctxRegistry);
		}
		
		return ctxRegistry;
	}
	
	private ScopedMap data; 
	private final SchedulerImpl scheduler;
	private final SchedulableMachine machine;
	private final ASystem system;
	
	private Registry() {
		this(null, null, true);
	}
	
	private Registry(Context ctx, Registry broaderScope, boolean useHandler) {
		data = new ScopedMap(broaderScope != null ? broaderScope.data : null);
		// The system wraps a view of data, so data must be built first.
		this.system = new AndroidContextBasedSystem(ctx, data.unmodifiable());
		this.machine = new StateMachine();
		this.scheduler = new SchedulerImpl(machine, system, useHandler);
	}
	
	public AndroidScheduler getScheduler() {
		return scheduler;
	}

	public void register(String name, Object collaborator) {
		if( name == null ) {
			throw new NullPointerException("Name is null");
		}
		if( collaborator == null ) {
			throw new NullPointerException("Collaborator is null");
		}
		
		data.put(name, collaborator);
	}
	
	public void register(Object collaborator) {
		if( collaborator == null ) {
			throw new NullPointerException("Collaborator is null");
		}

		// Keyed by runtime class name to match class-based lookup; registering another object of
		// the same class replaces the earlier one.
		register(collaborator.getClass().getName(), collaborator);
	}
}
