/*
 * Accepts requests to deliver a command to a control state and runs each as a CommandRunner on a
 * background executor, with results routed back through a ResultRouter. When a main-looper Handler
 * is used, commands are always submitted from the main thread; otherwise they are submitted under
 * this object's lock. Either way, submission and access to the cancellation map are serialized.
 * Commands without @Parallel share one worker thread and run one at a time in submission order,
 * while @Parallel commands use a two-thread pool and may overlap with other commands.
 * @CancelPrevious commands cancel earlier, not-yet-started commands of the same class.
 */
package gardarel.stateside.rt;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import gardarel.stateside.noandr.ASystem;
import gardarel.stateside.noandr.CancelPrevious;
import gardarel.stateside.noandr.ControlState;
import gardarel.stateside.noandr.Parallel;

class SchedulerImpl implements AndroidScheduler, InternalScheduler {
	
	final Map<Class<?>, LinkedFuture> cancellableFutures = new HashMap<Class<?>, LinkedFuture>();
	final ExecutorService parallelExecutor = Executors.newFixedThreadPool(2, new ThreadFactory() {
		private int index = 0;
		public Thread newThread(Runnable r) {
			return new Thread(r, "Stateside-Background-"+(++index));
		}
	});
	final ExecutorService singleExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			return new Thread(r, "Stateside-Background-0");
		}
	});
	/**
	 * Hooks called around each command's execution; this instance does nothing on either call.
	 */
	final private Feedback feedback = new Feedback() {
		@Override public void enterCommand(CommandRunner<?> exec) {}
		@Override public void exitCommand(CommandRunner<?> exec) {}
	};
	
	private final SchedulableMachine machine;
	final Handler handler;
	
	private final ASystem system;
	
	SchedulerImpl(SchedulableMachine machine, ASystem system, boolean useHandler) {
		this.machine = machine;
		this.system = system;
		
		if( useHandler ) {
			handler = new Handler(Looper.getMainLooper());
		} else {
			handler = null;
		}
	}
	
    @Override
	public <T> void setStateDeliverCommand(final Class<? extends ControlState> cst, final Object command, final ResultHandler<T> resultHandler) {
    	ControlState target = machine.managed(cst);
    	setStateDeliverCommand(target, command, resultHandler);
    }
    
	public <T> void setStateDeliverCommand(ControlState target, final Object command, final ResultHandler<T> resultHandler) {
    	// A null handler means no router, so the command's result and exceptions are not reported.
    	setStateDeliverCommand(null, target, command, resultHandler == null ? null : new ResultRouter<T>(resultHandler));
    }
	
    private <T> void setStateDeliverCommand(final ControlState origin, final ControlState target, final Object command, final ResultRouter<T> resultRouter) {
		// Validated on the caller's thread, so null arguments throw to the caller rather than
		// inside the posted task.
		checkControlStateCommand(target, command);
		Log.v("stateside", String.format("Scheduling command [%s] on target control state [%s]", command, target));
		Runnable r = new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				Class<? extends Object> cmdClass = command.getClass();
				Parallel parallelAnnot = cmdClass.getAnnotation(Parallel.class);
				CancelPrevious cancelPreviousAnnot = cmdClass.getAnnotation(CancelPrevious.class);
				
				Future<T> f = (parallelAnnot != null ? parallelExecutor : singleExecutor).submit(new CommandRunner<T>(machine, SchedulerImpl.this, feedback, system, origin, target, command, resultRouter));
				
				if( cancelPreviousAnnot != null ) {
					Future<?> previous = cancellableFutures.get(cmdClass);
					if( previous != null ) {
						// cancel(false) does not interrupt, so a command already running finishes;
						// only ones still queued are cancelled.
						previous.cancel(false);
					}
					// Example: submitting A2 cancels queued A1 and stores A2 linked to A1's entry;
					// that link is dropped once A1 reports cancelled, so submitting A3 then
					// cancels only A2.
					cancellableFutures.put(cmdClass, new LinkedFuture(previous, (Future<Object>)f));
				} 
			}
		};
		// Posting moves callers that are off the main thread onto it; calls already on the main
		// thread, or made with no handler, submit at once under the lock.
		if( handler != null && Thread.currentThread() != handler.getLooper().getThread() ) {
			handler.post(r);
		} else {
			synchronized(SchedulerImpl.this) {
				r.run();
			}
		}
	}
	
	@Override
	public <T> void changeStateDeliverCommand(ControlState origin, ControlState target, Object command, ResultRouter<T> resultRouter) {
		// Keeps the origin so the runner skips the command if the machine has left that state by
		// the time it runs.
		setStateDeliverCommand(origin, target, command, resultRouter);
	}
	
	private void checkControlStateCommand(ControlState to, Object command) {
		if( to == null ) {
			throw new NullPointerException("Target ControlState object is null!");
		}
		if( command == null ) {
			throw new NullPointerException("Command object is null!");
		}
	}
	
	private static class LinkedFuture implements Future<Object> {
		private Future<?> previous;
		private final Future<Object> inner;
		
		LinkedFuture(Future<?> previous, Future<Object> inner) {
			this.previous = previous;
			this.inner = inner;
			
			checkPrevious();
		}
		
		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			checkPrevious();
			
			boolean cancelled = true; 
			if( previous != null ) {
				cancelled = previous.cancel(mayInterruptIfRunning);
			}
			
			boolean innerCancelled = inner.cancel(mayInterruptIfRunning);
			return cancelled && innerCancelled;
		}
		@Override
		public Object get() throws InterruptedException, ExecutionException {
			return inner.get();
		}
		@Override
		public Object get(long timeout, TimeUnit unit)
				throws InterruptedException, ExecutionException, TimeoutException {
			return inner.get(timeout, unit);
		}
		@Override
		public boolean isCancelled() {
			checkPrevious();
			
			boolean cancelled = true; 
			if( previous != null ) {
				cancelled = previous.isCancelled();
			}
			
			return cancelled && inner.isCancelled();
		}
		@Override
		public boolean isDone() {
			checkPrevious();
			
			boolean done = true; 
			if( previous != null ) {
				done = previous.isDone();
			}
			
			return done && inner.isDone();
		}
		
		private void checkPrevious() {
			// Drops the link once the previous future is cancelled or done, so finished entries
			// are no longer held or visited.
			if( previous != null && (previous.isCancelled() || previous.isDone()) ) {
				previous = null;
			}
		}
	}
	
	interface Feedback {
		void enterCommand(CommandRunner<?> exec);
		void exitCommand(CommandRunner<?> exec);
	}
}
