/*
 * Sends the signed-in user's id and the current Firebase token to the app server on a REGISTER
 * intent, and removes them on an UNREGISTER intent. After each REGISTER it starts a thread that
 * waits 5 seconds and then reads the "registration_acknowledged" preference. If that preference is
 * still false and the app is in the foreground, the thread sends a new REGISTER intent back to
 * this same service, which forms a retry loop. Two static fields are shared across service
 * instances: isInCriticalLoop allows one pending check at a time, and retryCounter counts the
 * attempts. UNREGISTER sets the acknowledgement back to false, so a later REGISTER will retry
 * again.
 */
package com.yahoo.presto.firebase;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.yahoo.presto.networking.NetworkUtil;
import com.yahoo.presto.utils.AccountUtils;
import com.yahoo.presto.utils.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class PrestoFCMRegistrationService extends IntentService {

    private static final String TAG = PrestoFCMRegistrationService.class.getSimpleName();
    /**
     * Static, so this guard covers every intent and every instance of the service; a REGISTER that
     * arrives while a check is pending starts no new thread.
     */
    private static AtomicBoolean isInCriticalLoop = new AtomicBoolean(false);
    /**
     * Counts the checks started since the last acknowledgement; it is only logged, and it is reset
     * to 0 when the server has acknowledged.
     */
    private static int retryCounter = 0;

    Context context = this;

    public PrestoFCMRegistrationService() {
        super("FCMRegistrationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.w("PRESTO_DEBUG", getClass().getName() + "::onHandleIntent called");
        if (intent == null) {
            Log.e(TAG, "Null intent");
            return;
        }
        // An intent without a yid is dropped silently, before any token is fetched.
        String yid = intent.getStringExtra("yid");
        if (yid == null) {
            return;
        }
        String action = intent.getAction();
        boolean tokenRefresh = intent.getBooleanExtra("token_refresh", false);

        // Fetched for both actions, so register and unregister send the same token.
        String token = FirebaseInstanceId.getInstance().getToken();

        switch (action) {
            case "com.yahoo.presto.firebase.action.REGISTER":
                Log.i(TAG, "onHandleIntent: starting network util");
                try {
                    // The server call happens only when cookies exist, but the retry thread below
                    // is started either way.
                    if (AccountUtils.getCookies() != null) {
                        NetworkUtil.registerYidWithAppServer(this, yid, token, tokenRefresh);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Failed to register token.", e);
                }

                Log.i(TAG, "onHandleIntent: starting handler");

                // Start thread to try resending the Yid | Token
            if (!isInCriticalLoop.get()) {
                // Set here on the service thread and cleared only at the end of the thread's run.
                isInCriticalLoop.set(true);
                retryCounter++;

                Thread thread = new Thread(new Runnable() {

                    public void run() {
                        try {
                            // The delay gives the server time to acknowledge before the preference
                            // is read; if the sleep is interrupted, the check runs at once.
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            Log.d(TAG, "Cannot sleep for 5 seconds");
                        }
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                        boolean registration_acknowledged = sharedPreferences.getBoolean("registration_acknowledged", false);

                        Log.d(TAG, "retryingReg: number of times " + retryCounter);

                        if (!registration_acknowledged) {

                            // Figure out if app is in foreground
                            ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
                            ActivityManager.getMyMemoryState(myProcess);
                            // A retry is sent only at foreground importance; in the background the
                            // loop stops until some other REGISTER intent arrives.
                            boolean isInForeground = myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;

                            // App is foreground so try to send it again
                            if (isInForeground) {
                                Intent registerIntent = new Intent(context, PrestoFCMRegistrationService.class);
                                registerIntent.setAction("com.yahoo.presto.firebase.action.REGISTER");
                                // The retry always marks itself as a token refresh and uses the
                                // user id from AccountUtils rather than the yid of the first
                                // intent.
                                registerIntent.putExtra("token_refresh", true);
                                registerIntent.putExtra("yid", AccountUtils.getuserId(context));
                                context.startService(registerIntent);

                            }

                        } else {
                            // Success! Reset the retry loop
                            retryCounter = 0;

                        }
                        // Cleared on both branches, so the next REGISTER can start a new check.
                        isInCriticalLoop.set(false);

                    }
                });
                thread.start();
            }
                break;
            case "com.yahoo.presto.firebase.action.UNREGISTER":
                try {
                    NetworkUtil.unRegisterYidWithAppServer(this, yid, token);
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    // The acknowledgement is cleared only when the unregister call returned
                    // without throwing.
                    sharedPreferences.edit().putBoolean("registration_acknowledged", false).apply();
                } catch (Exception e) {
                    Log.d(TAG, "Failed to deregister token.", e);
                }
                break;
            default:
                Log.e(TAG, "Action not handled by registration module.");
                break;
        }
    }

}
