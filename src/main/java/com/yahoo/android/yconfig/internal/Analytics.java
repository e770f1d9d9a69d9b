package com.yahoo.android.yconfig.internal;

import com.yahoo.mobile.client.share.logging.Log;
import com.yahoo.mobile.client.share.telemetry.TelemetryLog;
import com.yahoo.uda.yi13n.YI13N;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.text.TextUtils;

/**
 * Instrumentation of the config SDK. Never throws: a failure here must not stop the config.
 */
public class Analytics {

    private static final String BATCH_PARAM_EXPERIMENTS = "yconfig_exp";
    private static final String EVENT_DATA_RECEIVED = "yconfig_data_received";

    /**
     * Sends the active "experiment:variant" names with every analytics batch.
     */
    public static void setYI13NBatchParams(Experiments experiments) {
        try {
            List<String> active = new ArrayList<String>();
            // A null data map throws here and is caught below.
            for (Experiment experiment : experiments.getData().values()) {
                // Disqualified experiments and those without an active variant are left out. Two
                // active experiments give "exp1:A,exp2:B".
                if (experiment.getState() != Experiment.State.DISQUALIFIED && experiment.getActiveVariantName() != null) {
                    active.add(experiment.getName() + ":" + experiment.getActiveVariantName());
                }
            }
            // With no active experiments the parameter is set to an empty string.
            YI13N.getInstance().setBatchParam(BATCH_PARAM_EXPERIMENTS, TextUtils.join(",", active));
        } catch (Exception e) {
            Log.e("YCONFIG", "Analytics batch params failed", e);
        }
    }

    /**
     * Logs how a fetch ended and how long it took.
     * @param code 0 on success, else the error code
     * @param elapsedMs time since the fetch started
     * @param error the error, or null on success
     */
    public static void logDataReceivedEvent(int code, long elapsedMs, String error) {
        try {
            Map<String, String> properties = new HashMap<String, String>();
            properties.put("code", String.valueOf(code));
            // Added only when not null, so a success event carries just its code.
            if (error != null) {
                properties.put("error", error);
            }
            TelemetryLog.getInstance().logDurationEvent(EVENT_DATA_RECEIVED, elapsedMs, null, properties);
        } catch (Exception e) {
            Log.e("YCONFIG", "Analytics event failed", e);
        }
    }
}
