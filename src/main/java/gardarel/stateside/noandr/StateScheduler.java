/*
 * Lets a control state ask for a later transition, optionally carrying a command.
 */
package gardarel.stateside.noandr;

public interface StateScheduler {
	public void requestTransitionTo(Class<? extends ControlState> to, Object command);
}
