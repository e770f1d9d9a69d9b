/*
 * Turns a fetched payload into applied configuration. It takes ConfigMeta,
 * FeatureMetaTagProcessor, Experiments and Feature from the state machine's collaborators, parses
 * experiments and features from the fetcher's payload and caches the raw JSON. It then applies the
 * results, records the app version, clears any retry and reports success. JSON or IO failures here
 * end the fetch in Done with the error reported and no retry scheduled, unlike Fetching, whose
 * errors lead to WaitingNextRetry.
 */
package com.yahoo.android.yconfig.internal.state;

import com.yahoo.android.yconfig.ConfigManagerError;
import com.yahoo.android.yconfig.internal.Analytics;
import com.yahoo.android.yconfig.internal.ConfigMeta;
import com.yahoo.android.yconfig.internal.Experiment;
import com.yahoo.android.yconfig.internal.Experiments;
import com.yahoo.android.yconfig.internal.Feature;
import com.yahoo.android.yconfig.internal.FetchCommand;
import com.yahoo.android.yconfig.internal.Parser;
import com.yahoo.android.yconfig.internal.data.IOUtils;
import com.yahoo.android.yconfig.internal.featureconfig.FeatureMetaTagProcessor;
import com.yahoo.mobile.client.share.logging.Log;

import java.io.IOException;
import java.util.List;

import gardarel.stateside.noandr.CommandExecution;
import gardarel.stateside.noandr.ControlState;

import org.json.JSONException;
import org.json.JSONObject;

public class HandlingFetchResult implements ControlState {
    @Override
    public Object onCommand(Object cmd, CommandExecution exec) {
        if (cmd instanceof FetchCommand) {
            final FetchCommand fetch = FetchCommand.class.cast(cmd);

            // Updating experiments from the fetched payload.
            final ConfigMeta meta = exec.getSystem().getCollaborator(ConfigMeta.class);
            final FeatureMetaTagProcessor configProcessor
                    = exec.getSystem().getCollaborator(FeatureMetaTagProcessor.class);

            List<Experiment> newExperiments = null;
            JSONObject newFeatures = null;

            try {
                // getJsonPayload builds a new JSONObject from the stored string on each call, so
                // json and the object handed to parseExperimentsJson are separate parses of the
                // same text; malformed text throws JSONException here.
                final JSONObject json = fetch.fetcher.getJsonPayload();
                if (meta.isDebug()) {
                    Log.d("YCONFIG", "JSON body: " + json.toString());
                }

                Parser parser = new Parser();
                newExperiments = parser.parseExperimentsJson(fetch.fetcher.getJsonPayload());
                // A null parse result is turned into a JSONException so it takes the same
                // non-retrying error path as malformed text.
                if (newExperiments == null) {
                    throw new JSONException("No valid experiments in the reply");
                }
                // Features are parsed from the raw string through the meta-tag processor, not from
                // the JSONObject.
                newFeatures = parser.parseFeatureJson(configProcessor, fetch.fetcher.getPayload());

                if (newExperiments != null && newFeatures != null) {
                    IOUtils.writeToCache(json);
                }

            } catch (JSONException ex) {
                Log.e("YCONFIG", "Json parse error", ex);
                ConfigManagerError error = new ConfigManagerError(ConfigManagerError.Category.NOT_VALID_JSON, ex.toString());
                Analytics.logDataReceivedEvent(error.getCode(), System.currentTimeMillis() - fetch.startTime, error.toString());
                if (fetch.listener != null) {
                    fetch.listener.onError(error);
                }
                // Clearing the retry makes a bad payload final for this command, since the
                // transition goes to Done rather than WaitingNextRetry.
                meta.clearRetry();
                exec.requestTransitionTo(Done.class, fetch);
                return null;
            } catch (IOException ex) {
                Log.e("YCONFIG", "IO Exception", ex);
                ConfigManagerError error = new ConfigManagerError(ConfigManagerError.Category.IO, ex.toString());
                Analytics.logDataReceivedEvent(error.getCode(), System.currentTimeMillis() - fetch.startTime, error.toString());
                if (fetch.listener != null) {
                    fetch.listener.onError(error);
                }
                meta.clearRetry();
                exec.requestTransitionTo(Done.class, fetch);
                return null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            final Experiments experimentsCache = exec.getSystem().getCollaborator(Experiments.class);
            final Feature feature = exec.getSystem().getCollaborator(Feature.class);

            // Experiments are applied before the analytics batch params are set from
            // experimentsCache, so those params reflect the newly applied experiments.
            experimentsCache.apply(newExperiments, meta);
            feature.setNewFeatureJson(newFeatures);
            Analytics.setYI13NBatchParams(experimentsCache);
            // Recording the current app version lets Starting's version comparison pass on later
            // runs of the same version, leaving the fetch interval to decide whether to refetch.
            meta.recordCurrentAppVersion();
            meta.clearRetry();

            // Code 0 with a null message marks a successful receipt, in contrast to the error
            // codes logged on the failure paths.
            Analytics.logDataReceivedEvent(0,
                    System.currentTimeMillis() - fetch.startTime, null);
            if (fetch.listener != null) {
                fetch.listener.onSuccess();
            }

            // Done with data fetch.
            exec.requestTransitionTo(Done.class, fetch);
        }
        return null;
    }

    public String toString() {
        return "HANDLING_FETCH_RESULT";
    }
}
