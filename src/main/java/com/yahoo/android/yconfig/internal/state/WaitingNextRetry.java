/*
 * Schedules the next fetch attempt after a failure, stepping the delay through the Retry.Backoff
 * levels. Each visit builds a new Retry, from the first Backoff value or from the level after the
 * command's current one. Once that level is ABANDON the command goes to Done. Otherwise a
 * TimerTask that re-enters Fetching is handed to ConfigMeta with the level's delay.
 */
package com.yahoo.android.yconfig.internal.state;

import com.yahoo.android.yconfig.internal.ConfigMeta;
import com.yahoo.android.yconfig.internal.FetchCommand;
import com.yahoo.android.yconfig.internal.Retry;

import java.util.TimerTask;

import gardarel.stateside.noandr.CommandExecution;
import gardarel.stateside.noandr.ControlState;

public class WaitingNextRetry implements ControlState {
    public Object onCommand(final Object cmd, final CommandExecution exec) {
        if (cmd instanceof FetchCommand) {
            final FetchCommand fetch = FetchCommand.class.cast(cmd);

            // A null retry, as Starting leaves it, means this is the first failure of this fetch.
            if (fetch.retry == null) {
                fetch.retry = new com.yahoo.android.yconfig.internal.Retry(Retry.Backoff.values()[0]);
            } else {
                fetch.retry = new com.yahoo.android.yconfig.internal.Retry(fetch.retry.getBackoff().next());
            }

            if (fetch.retry.getBackoff() == Retry.Backoff.ABANDON) {
                exec.requestTransitionTo(Done.class, fetch);
            } else {
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        // The task passes the same command object, so the level kept in
                        // fetch.retry carries over to the next failure.
                        exec.requestTransitionTo(Fetching.class, cmd);
                    }
                };

                final ConfigMeta meta = exec.getSystem().getCollaborator(ConfigMeta.class);
                // Seconds are turned into milliseconds; the 1000L literal keeps the product in
                // long arithmetic.
                long delay = fetch.retry.getSecondsToRetry() * 1000L;
                meta.recordRetry(task, delay);
            }
        }
        return null;
    }

    public String toString() {
        return "WAITING_NEXT_RETRY";
    }
}
