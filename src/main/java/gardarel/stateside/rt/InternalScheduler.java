/*
 * Scheduling entry used by running commands, carrying the origin state so stale transitions are
 * skipped.
 */
package gardarel.stateside.rt;

import gardarel.stateside.noandr.ControlState;

interface InternalScheduler {
	public <T> void changeStateDeliverCommand(ControlState origin, ControlState target, Object command, ResultRouter<T> resultRouter);
}
