package gardarel.stateside.noandr;

/**
 * A special command used when performing a transition without specifying any command.
 *
 */
public class TransitionCommand {
	
	/**
	 * The state that was current when the transition was requested, used only for the description.
	 */
	private final ControlState origin;
	
	public TransitionCommand(ControlState origin) {
		this.origin = origin;
	}
	
	@Override
	public String toString() {
		return "Transition from "+origin;
	}
}
