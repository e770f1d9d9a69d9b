/*
 * Terminal state of the fetch state machine: a FetchCommand that reaches it only has its listener,
 * if one is set, told that the operation finished, and no further transition is requested.
 */
package com.yahoo.android.yconfig.internal.state;

import com.yahoo.android.yconfig.internal.FetchCommand;

import gardarel.stateside.noandr.CommandExecution;
import gardarel.stateside.noandr.ControlState;

public class Done implements ControlState {

    @Override
    public Object onCommand(Object cmd, CommandExecution exec) {
        if (cmd instanceof FetchCommand) {
            final FetchCommand fetch = FetchCommand.class.cast(cmd);
            if (fetch.listener != null) {
                fetch.listener.onFinished();
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "DONE";
    }
}
