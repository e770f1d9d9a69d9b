/*
 * Executes one scheduled command on a background thread. It checks that the machine is still in
 * the state the request came from, commits any needed transition, runs the target control state's
 * onCommand and routes the result or exception through the result router. It is also the execution
 * context passed to that onCommand, so a control state can schedule a follow-up transition through
 * the same scheduler. Forwarding the same command there hands result delivery to the follow-up
 * run.
 */
package gardarel.stateside.rt;

import android.util.Log;

import java.util.concurrent.Callable;

import gardarel.stateside.noandr.ASystem;
import gardarel.stateside.noandr.CommandExecution;
import gardarel.stateside.noandr.ControlState;
import gardarel.stateside.noandr.TransitionCommand;

class CommandRunner<T> implements Callable<T>, CommandExecution {

	private final SchedulableMachine machine;
	private InternalScheduler scheduler;
	private final ASystem system;
	private final ControlState source;
	private final ControlState target;
	private final Object command;
	private final ResultRouter<T> resultRouter;
	private final SchedulerImpl.Feedback feedbacktoScheduler;
	/**
	 * Set from inside onCommand when the same command is forwarded, and checked after onCommand
	 * returns to suppress this run's result.
	 */
	private boolean commandIsForwarded;
	
	CommandRunner(SchedulableMachine machine, InternalScheduler scheduler, SchedulerImpl.Feedback f, ASystem system, ControlState source, ControlState target, Object command, ResultRouter<T> rr) {			
		this.machine = machine;
		this.feedbacktoScheduler = f;
		this.scheduler = scheduler;
		this.system = system;
		this.source = source;
		this.target = target;
		this.command = command;
		this.resultRouter = rr;
	}
	
	@Override
	public T call() throws Exception {
		T tResult = null;
		
		// Source is null for requests from outside; it is set only for transitions requested by a
		// running command.
		if( source != null && machine.isDifferentState(source) ) {
			Log.i("stateside", String.format("Machine was already transitioned to control state [%s], cancelling transition from [%s] to [%s] and command [%s]", machine.getCurrentState(), source, target, command));
			// the machine is no longer in the state that requested this transition, so it is skipped
		} else if( machine.getCurrentState() == null ) {
			Log.e("stateside", String.format("Current control state is null, not delivering command [%s]", command));
		} else {
			if( machine.isDifferentState(target) ) {
				ControlState previous = machine.getCurrentState();
				// commitTransitionTo runs the exit and enter hooks before the command is
				// delivered.
				machine.commitTransitionTo(target);
				Log.i("stateside", String.format("Machine was transitioned from control state [%s] to [%s]", previous, target));
			}
			
			feedbacktoScheduler.enterCommand(this);
			
			try {
				Object result;
				try {
					result = target.onCommand(command, this);
				} catch(Exception e) {
					if( e instanceof ClassCastException ) {
						Log.e("stateside", "ClassCastException, a possible cause is an unexpected command type, "
								+ "actual command type is "+command.getClass().getName());						
					}
					if( resultRouter != null ) {
						resultRouter.routeException(e);
					}
					// Rethrowing makes the submitted Future fail too, after the exception has
					// already been posted to the handler.
					throw e;
				}
				
				@SuppressWarnings("unchecked")
				T tResult2 = (T) result;
	
				tResult = tResult2;
				if( resultRouter != null && ! commandIsForwarded ) {
					resultRouter.routeToHandler(tResult);
				}
			} finally {
				feedbacktoScheduler.exitCommand(this);
			}
		}

		return tResult;
	}

	@Override
	public ASystem getSystem() {
		return this.system;
	}
	
	@Override
	public void requestTransitionTo(Class<? extends ControlState> to, Object command) {
		ControlState t = machine.managed(to);
		requestTransitionTo(t, command);
	}
	
	public void requestTransitionTo(ControlState to, Object command) {
		@SuppressWarnings({"unchecked", "rawtypes"})
		Object forwardedCommand = command == null ? new TransitionCommand(target) : command;
		@SuppressWarnings({"unchecked", "rawtypes"})
		ResultRouter router = command == null ? null : resultRouter;
			
		// if the current command is forwarded, the result is routed to the handler by the forwarded execution instead
		if( forwardedCommand.equals(this.command) ) {
			// Example: state A handling command C calls requestTransitionTo(B.class, C); C equals
			// itself, so A's result is dropped and B's later run of C reports through the same
			// router instead.
			this.commandIsForwarded = true;
		}
		
		/*
		 * The transition is scheduled rather than performed immediately; the current control state
		 * is passed as origin so the transition is skipped if the machine has moved elsewhere meanwhile.
		 */
		scheduler.changeStateDeliverCommand(target, to, forwardedCommand, router);
	}
}
