/*
 * Optional callbacks a control state receives when the machine enters or leaves it.
 */
package gardarel.stateside.noandr;

public interface StateHooks {
	void enter();
	void exit();
}
