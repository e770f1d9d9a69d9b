/*
 * Tracks the current control state, starting at START, and keeps one lazily created instance per
 * control state class, so state held in fields survives leaving and re-entering it. Each
 * transition runs the exit hook of the old state and then the enter hook of the new one.
 */
package gardarel.stateside.rt;

import java.util.HashMap;
import java.util.Map;

import gardarel.stateside.noandr.ControlState;
import gardarel.stateside.noandr.Machine;
import gardarel.stateside.noandr.StateHooks;

class StateMachine implements SchedulableMachine {
	
	private ControlState currentState = Machine.START;
	private final Map<Class<? extends ControlState>,ControlState> states = new HashMap<Class<? extends ControlState>, ControlState>();

	@Override
	public ControlState getCurrentState() {
		return currentState;
	}
	
	@Override
	public synchronized boolean isDifferentState(ControlState cst) {
		// Compares with equals; null against null counts as the same, and null against a state
		// counts as different.
		return currentState == null && cst != null || currentState != null && ! currentState.equals(cst);
	}

	@Override
	public synchronized void commitTransitionTo(ControlState to) {
		if( currentState instanceof StateHooks ) {
			StateHooks currState = (StateHooks) currentState;
			currState.exit();
		}
		
		currentState = to;
		
		if( currentState instanceof StateHooks ) {
			StateHooks currState = (StateHooks) currentState;
			currState.enter();
		}
	}

	@Override
	public synchronized <T extends ControlState> T managed(Class<T> controlStateType) {
		ControlState managed = states.get(controlStateType);
		
		if( managed == null ) {
			try {
				// Requires an accessible no-argument constructor; any failure is rethrown as an
				// unchecked exception.
				T newInstance = controlStateType.newInstance();
				states.put(controlStateType, newInstance);
				managed = newInstance;
			} catch (IllegalAccessException e) {
				throw new RuntimeException("Error when accessing class "+controlStateType.getName(), e);
			} catch (InstantiationException e) {
				throw new RuntimeException("Error when instantiating class "+controlStateType.getName(), e);
			}
		}
		
		@SuppressWarnings("unchecked")
		T tControlState = (T)managed;
		
		return tControlState;
	}
	
}
