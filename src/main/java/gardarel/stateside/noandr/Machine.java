package gardarel.stateside.noandr;

/**
 * The state machine interface. Normally used internally.
 *
 */
public interface Machine {
	/**
	 * Initial state of every machine; it must be left by a transition before any command is
	 * delivered.
	 */
	public static final ControlState START = new ControlState() {
		@Override
		public Object onCommand(Object cmd, CommandExecution exec) {
			// Delivering to START means a command reached the machine before any transition was
			// committed.
			throw new IllegalArgumentException("START cannot receive any command");
		}
		@Override
		public String toString() {
			return "START";
		}
	};
	
	/**
	 * Terminal state that silently swallows every command by returning a null result.
	 */
	public static final ControlState END = new ControlState() {
		@Override
		public Object onCommand(Object cmd, CommandExecution exec) {
			return null;
		}
		@Override
		public String toString() {
			return "END";
		}
	};
	
	/** Obtain the current control state. */
	ControlState getCurrentState();
	/** Determine whether the control state provided is different from the current state. */
	boolean isDifferentState(ControlState cst);
	/** Obtain the managed control state of the specified class, creating and keeping a new instance if there is none yet. */
	<T extends ControlState> T managed(Class<T> type);
}
