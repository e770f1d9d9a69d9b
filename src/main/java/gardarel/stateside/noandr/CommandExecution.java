/*
 * Per-command context given to control states: scheduling transitions and collaborator lookup.
 */
package gardarel.stateside.noandr;

public interface CommandExecution extends StateScheduler {
	public ASystem getSystem();
}
