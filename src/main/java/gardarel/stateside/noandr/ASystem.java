/*
 * Lets command code fetch a collaborator object by its class.
 */
package gardarel.stateside.noandr;

public interface ASystem {
	public <T> T getCollaborator(Class<T> type);
};
