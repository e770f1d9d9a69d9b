/*
 * A machine that the command runner can move to a new control state.
 */
package gardarel.stateside.rt;

import gardarel.stateside.noandr.ControlState;
import gardarel.stateside.noandr.Machine;

interface SchedulableMachine extends Machine {
	void commitTransitionTo(ControlState state);
}
