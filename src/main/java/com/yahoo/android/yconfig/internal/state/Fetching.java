/*
 * Runs the FetchCommand's fetcher synchronously on the calling thread, then branches on the error
 * it recorded. With no error the command moves on to HandlingFetchResult. Otherwise the failure is
 * logged, sent to analytics and reported to the listener, and the command moves to
 * WaitingNextRetry for a backoff.
 */
package com.yahoo.android.yconfig.internal.state;

import com.yahoo.android.yconfig.ConfigManagerError;
import com.yahoo.android.yconfig.internal.Analytics;
import com.yahoo.android.yconfig.internal.FetchCommand;
import com.yahoo.mobile.client.share.logging.Log;

import gardarel.stateside.noandr.CommandExecution;
import gardarel.stateside.noandr.ControlState;

public class Fetching implements ControlState {
    @Override
    public Object onCommand(Object cmd, CommandExecution exec) {
        if (cmd instanceof FetchCommand) {
            final FetchCommand fetch = FetchCommand.class.cast(cmd);

            // run() stores its outcome on the fetcher instead of throwing, so getError must be
            // read after it returns; null means a payload is ready to parse.
            fetch.fetcher.run();
            final ConfigManagerError err = fetch.fetcher.getError();

            // Transition immediately to another state.
            if (err == null) {
                // Query was successful.
                exec.requestTransitionTo(HandlingFetchResult.class, fetch);
            } else {
                // Query was not successful.
                Log.w("YCONFIG", "fetch error:" + err.toString());
                // Elapsed time is measured from startTime, which only Starting sets, so on a
                // retried fetch it includes the time spent on earlier attempts and waits.
                Analytics.logDataReceivedEvent(err.getCode(), System.currentTimeMillis() - fetch.startTime, err.toString());
                if (fetch.listener != null) {
                    fetch.listener.onError(err);
                }
                exec.requestTransitionTo(WaitingNextRetry.class, fetch);
            }
        }
        return null;
    }

    public String toString() {
        return "FETCHING";
    }
}
