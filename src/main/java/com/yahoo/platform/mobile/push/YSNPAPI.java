/*
 * Sends broadcast requests from an app to the push agent to start it, stop it and ask for an app
 * token. Each request carries the package name and goes out under a permission that receivers must
 * hold. startPushAgent sets a process-wide started flag and stopPushAgent clears it, and
 * getAppTopken refuses to send a request while the flag is clear.
 */
package com.yahoo.platform.mobile.push;

import android.content.Context;
import android.content.Intent;

public class YSNPAPI {

    static int REQ_ID = 0;
    /**
     * Held only in this process's memory, so after a process restart getAppTopken returns -4 until
     * startPushAgent runs again.
     */
    private static volatile boolean sHasStart = false;
    private static Object reqLock = new Object();

    /**
     * Broadcasts a request to start the push agent, passing the given
     * configuration as JSON and applying its log level if set.
     */
    public static final void startPushAgent(Context context, Config cfg) {
        String cfgStr = null;
        Intent intent = new Intent("com.yahoo.snp.android.START_PUSH_AGENT");
        intent.putExtra("appID", context.getPackageName());
        if (cfg != null) {
            cfgStr = cfg.getJSONString();
            if (cfgStr != null) {
                intent.putExtra("configure", cfgStr);
            }
            int mask = cfg.getMask();
            // log level bit
            if ((mask & 0x800000) != 0) {
                Log.setLevel(cfg.getLogLevel());
            }
        }
        context.sendBroadcast(intent, "com.yahoo.snp.android.permission.ACCESS_PUSHAGENT");
        // Set as soon as the broadcast is sent, not when the agent confirms that it started.
        sHasStart = true;
        if (Log.sLevel <= 4) {
            Log.i("YSNPAPI", "startPushagent() withc configure :" + cfgStr);
        }
    }

    /**
     * Broadcasts a request to stop the push agent.
     */
    public static final void stopPushAgent(Context context) {
        if (Log.sLevel <= 4) {
            Log.i("YSNPAPI", "stopPushAgent() ...");
        }
        Intent intent = new Intent("com.yahoo.snp.android.STOP_PUSH_AGENT");
        intent.putExtra("appID", context.getPackageName());
        context.sendBroadcast(intent, "com.yahoo.snp.android.permission.ACCESS_PUSHAGENT");
        sHasStart = false;
    }

    /**
     * Returns a positive request ID for the token request that was sent. It returns -1 when expire
     * is negative, context is null or networkAvailable reports false, and -4 when startPushAgent
     * has not run in this process since the last stop.
     */
    public static final int getAppTopken(int expire, boolean isBackground, Context context) {
        int result = -1;
        if ((expire >= 0) && (context != null) && NetworkHelper.networkAvailable(context, isBackground)) {
            if (!sHasStart) {
                result = -4;
            }
            else {
                synchronized (reqLock) {
                    // The first ID issued is 1. At Integer.MAX_VALUE the increment overflows to a
                    // negative value, which is reset to 1 so that returned IDs stay positive.
                    REQ_ID++;
                    if (REQ_ID < 0) {
                        REQ_ID = 1;
                    }
                    if (Log.sLevel <= 4) {
                        Log.i("YSNPAPI", "getAppTopken() ...REQ_ID:" + REQ_ID);
                    }
                    Intent intent = new Intent("com.yahoo.snp.android.GET_APP_TOKEN_REQ");
                    intent.addCategory("com.yahoo.snp.android.SUBSCRIBE_SERVICE");
                    intent.putExtra("reqID", REQ_ID);
                    intent.putExtra("appID", context.getPackageName());
                    intent.putExtra("expire", expire);
                    intent.putExtra("isBackground", isBackground);
                    context.sendBroadcast(intent, "com.yahoo.snp.android.permission.ACCESS_PUSHAGENT");
                    // Read inside the lock, so the caller gets the same ID that went into the
                    // intent even when other threads send requests at the same time.
                    result = REQ_ID;
                }
            }
        }
        else {
            if (Log.sLevel <= 6) {
                Log.e("YSNPAPI", "getAppToken() - return false.");
            }
        }
        return result;
    }
}
