/*
 * Entry state for a fetch. It stamps the command's start time, resets its retry chain and cancels
 * any pending retry in ConfigMeta. It then sends the command to Fetching when the fetch is forced
 * or needed, and straight to Done otherwise.
 */
package com.yahoo.android.yconfig.internal.state;

import com.yahoo.android.yconfig.internal.ConfigMeta;
import com.yahoo.android.yconfig.internal.FetchCommand;
import com.yahoo.android.yconfig.internal.data.IOUtils;
import com.yahoo.mobile.client.share.logging.Log;

import gardarel.stateside.noandr.CommandExecution;
import gardarel.stateside.noandr.ControlState;

public class Starting implements ControlState {

    @Override
    public Object onCommand(Object cmd, CommandExecution exec) {
        if (cmd instanceof FetchCommand) {
            final FetchCommand fetch = FetchCommand.class.cast(cmd);
            // Later states subtract this from the current time to report the elapsed time to
            // analytics.
            fetch.startTime = System.currentTimeMillis();
            // A null retry tells WaitingNextRetry to begin again from the first backoff level.
            fetch.retry = null;

            final ConfigMeta meta = exec.getSystem().getCollaborator(ConfigMeta.class);

            // A new fetch drops any pending retry.
            meta.clearRetry();

            if (fetch.isForceFetch || isExperimentRefreshNeeded(meta)) {
                exec.requestTransitionTo(Fetching.class, fetch);
            } else {
                // Operation complete.
                exec.requestTransitionTo(Done.class, fetch);
            }
        }

        return null;
    }

    public String toString() {
        return "STARTING";
    }

    /**
     * Returns true, meaning fetch, if there is no cached file, if the recorded app version is
     * older than the current one, or if more than getFetchInterval has passed since the last
     * successful fetch. For example, with a cache present, equal versions, an interval of 3600000
     * and the last fetch 1000000 ms ago, 1000000 <= 3600000, so it returns false.
     */
    private boolean isExperimentRefreshNeeded(final ConfigMeta meta) {
        boolean needToFetch = true;
        if (IOUtils.doesCachedFileExist()) {
            // Check if it's new app version on the run.
            if (meta.isDebug()) {
                Log.d("YCONFIG", "Compare version: current=" + meta.getCurrentAppVersion() + ", recorded=" + meta.getRecordedAppVersion());
            }

            if (meta.getRecordedAppVersion() >= meta.getCurrentAppVersion()) {
                // This is not new app version on the run.
                // Check last refresh interval.
                long timeOfLastSuccessfulFetch = meta.getTimeOfLastSuccessfulFetch();
                // The check is inclusive: a gap exactly equal to the interval still skips the
                // fetch.
                if (System.currentTimeMillis() - timeOfLastSuccessfulFetch <= meta.getFetchInterval()) {
                    if (meta.isDebug()) {
                        Log.d("YCONFIG", "It does not meet any criterias for data fetch.");
                    }
                    needToFetch = false;
                }
            }
        }
        return needToFetch;
    }

}
