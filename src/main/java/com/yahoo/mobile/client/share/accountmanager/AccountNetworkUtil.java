/*
 * Detects whether traffic is intercepted by requesting a URL that normally answers HTTP 204 and
 * treating any other status as interception. One shared instance holds an in-progress flag, the
 * callback of the running check and the time of the last intercepted result. checkForWalledGarden
 * starts a background AsyncTask only when no check runs and that result is stale; other calls get
 * WALLED_GARDEN at once. The task updates the flag and timestamp, then calls the stored callback.
 */
package com.yahoo.mobile.client.share.accountmanager;

import android.os.AsyncTask;

import com.yahoo.mobile.client.share.logging.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class AccountNetworkUtil {


    public static final String TAG = AccountNetworkUtil.class.getSimpleName();
    private static AccountNetworkUtil sInstance = null;

    private boolean isCheckForWalledGardenInProgress = false;
    private TaskCallback mTaskCallback;
    /**
     * -1 means no intercepted result is remembered; otherwise it holds the epoch millis of the
     * last WALLED_GARDEN result.
     */
    private long lastWalledGardenCheckAt = -1;

    public static synchronized AccountNetworkUtil getInstance() {
        if (sInstance == null) {
            sInstance = new AccountNetworkUtil();
        }
        return sInstance;
    }

    private AccountNetworkUtil() {
    }

    public void checkForWalledGarden(TaskCallback callback) {
        if (callback == null) {
            throw new RuntimeException(TAG + ": checkForWalledGarden(): task callback can not be null.");
        }

        // A call made while a check runs, or within five minutes of an intercepted result, sends
        // no request and gets WALLED_GARDEN; only the callback of the call that starts a task is
        // stored.
        if (!isCheckForWalledGardenInProgress && isLastCheckStale()) {
            mTaskCallback = callback;
            new WalledGardenCheck().execute();
        }
        else {
            callback.onCompleted(TaskResponse.WALLED_GARDEN);
        }
    }

    private boolean isLastCheckStale() {
        // Example: a result at t=1000 ms stays fresh until t=301000; at 301001 the difference
        // exceeds 300000 and a new check may start.
        return (lastWalledGardenCheckAt == -1 ||
                (System.currentTimeMillis() - lastWalledGardenCheckAt) > 300000); //5 mins
    }

    private class WalledGardenCheck extends AsyncTask<Void, Void, TaskResponse> {

        @Override
        protected void onPreExecute() {
            // Runs inside execute(), before the background request, so any later call already sees
            // the check as running.
            isCheckForWalledGardenInProgress = true;
        }

        protected TaskResponse doInBackground(Void... voids) {

            HttpURLConnection urlConn = null;
            TaskResponse response;
            try {
                URL url = new URL("http://clients3.google.com/generate_204");
                urlConn = (HttpURLConnection) url.openConnection();
                // Redirects are not followed, so a redirect to a portal shows up as a 3xx status
                // rather than the final page.
                urlConn.setInstanceFollowRedirects(false);
                // Ten-second limits turn a stalled connection into an IOException, which is
                // reported as UNKNOWN.
                urlConn.setConnectTimeout(10000);
                urlConn.setReadTimeout(10000);
                urlConn.setUseCaches(false);

                // Reading the status forces the exchange, so an unreachable host surfaces here as
                // an IOException, while an error status from a portal does not.
                urlConn.getResponseCode();

                // Anything other than 204 means the request was intercepted
                response = (urlConn.getResponseCode() == 204 ?
                        TaskResponse.NOT_WALLED_GARDEN : TaskResponse.WALLED_GARDEN);
            } catch (IOException e) {
                Log.d("BaseWebViewActivity", "Walled garden check - probably not a portal: exception " + e);
                response = TaskResponse.UNKNOWN;
            }
            finally{
                if(urlConn != null) {
                    urlConn.disconnect();
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(TaskResponse taskResponse) {
            isCheckForWalledGardenInProgress = false;
            switch (taskResponse) {
                case WALLED_GARDEN:
                    // Remembering the time makes calls in the next five minutes answer
                    // WALLED_GARDEN without a request; NOT_WALLED_GARDEN clears it so the next
                    // call checks again, and UNKNOWN leaves it unchanged.
                    lastWalledGardenCheckAt = System.currentTimeMillis();
                    break;
                case NOT_WALLED_GARDEN:
                    lastWalledGardenCheckAt = -1;
                    break;
                case UNKNOWN:
                    break;
                default:
                    break;
            }
            mTaskCallback.onCompleted(taskResponse);
        }
    }

    public enum TaskResponse {
        UNKNOWN,
        WALLED_GARDEN,
        NOT_WALLED_GARDEN
    }

    public interface TaskCallback {
        void onCompleted(TaskResponse taskResponse);
    }

}
