/*
 * Keeps a per-account history of notification stats and acts as the Volley listener for the
 * request that reports it. The history lives in shared preferences under "authNotifStats_" plus
 * the yid, as a JSON object with a "stats" array capped at ten entries and a "droppedStats" count.
 * appendStats loads that saved object and adds an entry in memory only, and getJson hands the body
 * to the caller. A successful response deletes the saved history, while an error tags the newest
 * entry with its kind and writes the in-memory object back, so the next appendStats resumes from
 * it.
 */
package com.yahoo.mobile.client.share.account.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.yahoo.mobile.client.share.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthNotificationAck implements Response.ErrorListener, Response.Listener<JSONObject> {
    private Context mAppContext;
    private String mYid;
    private JSONObject mStatsJson;


    /**
     * Starts from an empty object without reading saved history, so getJson returns an empty
     * object until appendStats is called.
     */
    public AuthNotificationAck(Context context, String yid) {
        mAppContext = context;
        mYid = yid;
        mStatsJson = new JSONObject();
    }

    public AuthNotificationAck(Context context, String yid, Stats stats) {
        mAppContext = context;
        mYid = yid;
        appendStats(stats);
    }

    protected SharedPreferences getSharedPreferences() {
        return mAppContext.getSharedPreferences(Util.getSharedPrefsId(mAppContext), Context.MODE_PRIVATE);
    }

    protected static String getNotificationStatsPreferenceKey(String yid) {
        return "authNotifStats_" + yid;
    }

    /**
     * Replaces the in-memory object with the saved one before appending, so earlier unsaved
     * appends on this instance are lost. Example: a saved history of 10 entries with droppedStats
     * 3 becomes entries two to ten with droppedStats 4, then gains the new entry, giving 10 again.
     */
    public void appendStats(Stats stats) {
        mStatsJson = restoreSavedStats();

        try {
            JSONArray analyticsTimeStampsArray;

            // Get information about the number of stats in the array
            if (mStatsJson.has("stats")) {
                analyticsTimeStampsArray = mStatsJson.getJSONArray("stats");

                // If the array has reached 10 entries, shift the array elements up
                if (analyticsTimeStampsArray.length() >= 10) {
                    // Shift up the remaining 9 elements
                    analyticsTimeStampsArray = shiftElementsUp(analyticsTimeStampsArray);

                    int droppedStatsCount = 0;

                    // Maintain the count of dropped entries
                    if (mStatsJson.has("droppedStats")) {
                        droppedStatsCount = mStatsJson.getInt("droppedStats");
                    }

                    mStatsJson.put("droppedStats", ++droppedStatsCount);
                }
            } else {
                // If no timestamps have been written so far, create a new array
                analyticsTimeStampsArray = new JSONArray();
            }

            // On a JSONException the restored object is kept, possibly without the new entry.
            analyticsTimeStampsArray.put(stats.toJson());
            mStatsJson.put("stats", analyticsTimeStampsArray);
        } catch (JSONException exception) {
            Log.e("AuthNotificationAck", "Error in appendStats");
        }
    }

    /**
     * Returns a new array holding the elements at indexes one to nine, dropping the first and
     * anything past the tenth. Fewer than ten elements make get throw JSONException, which
     * appendStats avoids by checking the length first.
     */
    protected static JSONArray shiftElementsUp(JSONArray jsonArray) throws JSONException {
        // drop the first element of the array
        int newSize = 9;

        JSONArray newJsonArray = new JSONArray();

        for (int i = 0; i < newSize; i++) {
            newJsonArray.put(jsonArray.get(i + 1));
        }

        return newJsonArray;
    }

    /**
     * A missing key, an empty string or unparseable JSON all yield a fresh empty object, and parse
     * failures are only logged.
     */
    protected JSONObject restoreSavedStats() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        String jsonString = sharedPreferences.getString(getNotificationStatsPreferenceKey(mYid), "");
        if (!Util.isEmpty(jsonString)) {
            try {
                return new JSONObject(jsonString);
            } catch (JSONException e) {
                Log.e("AuthNotificationAck", "Error parsing JSON stats");
            }
        }

        return new JSONObject();
    }

    protected void clearSavedStats() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        sharedPreferences.edit().remove(getNotificationStatsPreferenceKey(mYid)).apply();
    }

    protected void updateSavedStats() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        sharedPreferences.edit().putString(getNotificationStatsPreferenceKey(mYid), getStats()).apply();
    }

    public JSONObject getJson() {
        return mStatsJson;
    }

    private String getStats() {
        return mStatsJson.toString();
    }

    /**
     * Mutates the last stats object in place inside mStatsJson. With no "stats" array or an empty
     * one, the lookup throws and the error is only logged.
     */
    private void appendErrorToMostRecentStatsEntry(String error) {
        try {
            JSONArray statsArray = mStatsJson.getJSONArray("stats");
            int lastArrayElementIndex = statsArray.length() - 1;
            JSONObject jsonObject = statsArray.getJSONObject(lastArrayElementIndex);
            jsonObject.put("error", error);
        } catch (JSONException exception) {
            Log.e("AuthNotificationAck", "Unable to append error " + exception.getLocalizedMessage());
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        // Only the saved copy is removed, and mStatsJson in memory is left as it was.
        clearSavedStats();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Falls back to "network" for any VolleyError that is not a timeout, no-connection or
        // parse error.
        String errorType = "network";
        if (error instanceof TimeoutError) {
            errorType = "timeout";
        } else if (error instanceof NoConnectionError) {
            errorType = "no_connection";
        } else if (error instanceof ParseError) {
            errorType = "parse";
        }

        appendErrorToMostRecentStatsEntry(errorType);
        // Persists the history so the tagged entry survives and is picked up by the next
        // appendStats for this yid.
        updateSavedStats();
    }

    /**
     * Setters return this for chaining, and toJson writes the four values under the short keys
     * expired, notif, network and ts.
     */
    public static class Stats {
        private  boolean mExpired;
        private  boolean mNotificationEnabled;
        private String mNetworkType = "";
        private long mTimestamp;

        public Stats setNotificationEnabled(boolean enabled) {
            mNotificationEnabled = enabled;
            return this;
        }

        public Stats setNetworkType(String networkType) {
            mNetworkType = networkType;
            return this;
        }

        public Stats setExpired(boolean expired) {
            mExpired = expired;
            return this;
        }

        public Stats setTimestamp(long timestamp) {
            mTimestamp = timestamp;
            return this;
        }

        public JSONObject toJson() throws JSONException {
            JSONObject statsObject = new JSONObject();

            statsObject.put("expired", mExpired);
            statsObject.put("notif", mNotificationEnabled);
            statsObject.put("network", mNetworkType);
            statsObject.put("ts", mTimestamp);

            return statsObject;
        }
    }
}
