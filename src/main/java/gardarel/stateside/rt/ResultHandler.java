/*
 * Receives a command's result or exception, delivered on the main thread.
 */
package gardarel.stateside.rt;

public interface ResultHandler<T> {
	public void handleResult(T result);
	public void handleException(Exception e) throws Exception;
}
