package gardarel.stateside.rt;

import gardarel.stateside.noandr.ControlState;

/**
 * Public entry point for scheduling commands against a state machine.
 */
public interface AndroidScheduler {
	
    /**
     * Set the {@link ControlState} to transition to and a command to execute,
     * passing the command result to a {@link ResultHandler}.
     * <p>If the current {@link ControlState} is the same
     * as the {@link ControlState} provided as the transition target, then we just
     * deliver the command to that {@link ControlState}.</p>
     * @param targetCst the target {@link ControlState} where the {@literal command} will be delivered and executed
     * @param command the {@literal command} to execute that will produce a result for the {@link ResultHandler}
     * @param resultHandler the {@link ResultHandler} that will receive the {@literal command} results or exceptions
     */
    public abstract <T> void setStateDeliverCommand(Class<? extends ControlState> targetCst, Object command,
			ResultHandler<T> resultHandler);
}
