/*
 * Delivers command outcomes to a ResultHandler by posting them to the main looper, so handler
 * callbacks run on the UI thread in posting order.
 */
package gardarel.stateside.rt;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

class ResultRouter<T> {
	private final Handler handler;
	final ResultHandler<T> resultHandler;
	
	ResultRouter(ResultHandler<T> rh) {
		if( rh == null ) {
			throw new NullPointerException("ResultHandler is null");
		}
		
		this.handler = new Handler(Looper.getMainLooper());
		this.resultHandler = rh;
	}
	
	void routeToHandler(final T result) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					resultHandler.handleResult(result);
				} catch(ClassCastException e) {
					// A handler typed for another result class fails here, because the runner's
					// cast is unchecked; the error is logged and rethrown on the main thread.
					Log.e("stateside", "Result was of wrong type "+result.getClass().getName());
					throw e;
				}
			}
		});
	}
	
	void routeException(final Exception exception) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// Anything handleException throws is swallowed, so it never reaches the main
					// loop.
					resultHandler.handleException(exception);
				} catch (Exception e) {}
			}
		});
	}
}
