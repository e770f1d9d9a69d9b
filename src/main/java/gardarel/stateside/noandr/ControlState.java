package gardarel.stateside.noandr;

/**
 * The control state interface. Each control state must process commands and return a result
 * that will be routed to the result handler. A control state can request a transition to
 * another control state or just update its inner state.
 *
 */
public interface ControlState {
	/**
	 * Called on a background executor thread; a non-null result is routed to the result handler
	 * unless the command was forwarded.
	 */
	public Object onCommand(Object command, CommandExecution exec);
}
