package com.yahoo.mobile.client.share.account.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that parses and contains account traps and provides access to API endpoints for each trap.
 */
public class AccountTraps {

    /**
     * Fallback gap until the next trap check when the response gives no timestamp.
     */
    private static final long DEFAULT_TIME_INTERVAL
            = TimeUnit.HOURS.toMillis(24);

    public static final long DEFAULT_TIME_INTERVAL_FOR_ERROR
            = TimeUnit.HOURS.toMillis(1);

    private JSONObject mOrigTraps;

    private Date mNextCheckTime;
    private List<Trap> mTraps;

    /**
     * Decode a traps JSON
     *
     * @param traps the individual traps json object
     * @return parsed AccountTraps
     */
    public static AccountTraps fromJSON(JSONObject traps) throws JSONException {
        AccountTraps t = new AccountTraps(traps);
        return t;
    }

    /**
     * Decode a traps JSON string
     *
     * @param jsonString the JSON string
     * @return parsed AccountTraps
     */
    public static AccountTraps fromJSONString(String jsonString) throws JSONException {
        JSONObject traps = new JSONObject(jsonString);
        return fromJSON(traps);
    }

    /**
     * @return the list of traps found
     */
    public List<Trap> getTraps() {
        return mTraps;
    }

    @Override
    public String toString() {
        return mOrigTraps.toString();
    }

    private AccountTraps(JSONObject traps) throws JSONException {
        mOrigTraps = traps;
        parse();
    }

    private void parse() throws JSONException {
        // "response" and its "traps" array are required; their absence throws JSONException.
        JSONObject response = mOrigTraps.getJSONObject("response");

        //Parse the traps
        JSONArray traps = response.getJSONArray("traps");
        int nTraps = traps.length();
        mTraps = new ArrayList<Trap>(nTraps);
        for (int i = 0; i < nTraps; i++) {
            JSONObject trap = traps.getJSONObject(i);
            Trap t = new Trap(trap);
            mTraps.add(t);
        }

        long nextCheckTimeStamp = 0;

        // Without a usable timestamp, fall back to now + DEFAULT_TIME_INTERVAL
        try {
            // Timestamp is in seconds; e.g. 1000 becomes 1000000 ms. getInt limits it to the int
            // range, and a missing or non-integer value stays 0.
            nextCheckTimeStamp = response.getInt("nextCheckTimestamp");
        } catch (JSONException ignore) {}

        // Zero, including an explicit 0, means now plus 24 hours.
        mNextCheckTime = (nextCheckTimeStamp == 0)
                ? new Date(System.currentTimeMillis() + DEFAULT_TIME_INTERVAL)
                : new Date(nextCheckTimeStamp * 1000L);

    }

    /**
     * Class that represents each trap in the response
     */
    public class Trap {

        private String mType;
        private Handler mHandler;

        public Trap(JSONObject trap) throws JSONException {
            // Type, handler, handlerUrl and both arrays are required; any absent key throws
            // JSONException.
            mType = trap.getString("type");
            mHandler = new Handler(trap.getJSONObject("handler"));

        }

        public Handler getHandler() {
            return mHandler;
        }

        /**
         * Handler class for data and URL for making the api request
         */
        public class Handler {

            private String mUrl;
            private ArrayList<String> mRequiredCredentials;
            private ArrayList<String> mCookieScopes;

            public Handler(JSONObject handler) throws JSONException {
                mUrl = handler.getString("handlerUrl");

                JSONArray requiredCredentials = handler.getJSONArray("requiredCredentials");
                int nCredentials = requiredCredentials.length();
                mRequiredCredentials = new ArrayList<String>(nCredentials);
                for (int i = 0; i < nCredentials; i++) {
                    String s = requiredCredentials.getString(i);
                    mRequiredCredentials.add(s);
                }

                JSONArray cookieScopes = handler.getJSONArray("cookieScopes");
                int nScopes = cookieScopes.length();
                mCookieScopes = new ArrayList<String>(nScopes);
                for (int i = 0; i < nScopes; i++) {
                    mCookieScopes.add(cookieScopes.getString(i));
                }
            }

            public String getUrl() {
                return mUrl;
            }
        }
    }
}
