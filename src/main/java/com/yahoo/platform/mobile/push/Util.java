/*
 * Helpers the push code shares for reading sender and worker descriptions from broadcasts and for
 * building this app's own description from its stored device ID. They also check whether this app
 * is the current worker and start the agent service. getAppInfo reads the config database through
 * SNPConfig and getWorker reads the agent database, so the first isWorker overload depends on both
 * stores.
 */
package com.yahoo.platform.mobile.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class Util {
    
    /**
     * replaceFirst treats prefix as a regular expression. Example: removePrefix("a+b/x", "a+b")
     * returns the url unchanged, because the pattern a+b does not match the literal text "a+b".
     */
    public static String removePrefix(String url, String prefix) {
        String res = url;
        if (url.startsWith(prefix)) {
            res = url.replaceFirst(prefix, "");
        }
        return res;
    }
    
    /**
     * Returns null both when the intent has no "sender" extra and when AppInfo.deserialize cannot
     * parse it; the logs are the only way to tell these cases apart.
     */
    public static AppInfo getIntentSender(Intent intent, String tag) {
        boolean bret = true;
        AppInfo appinfo = null;
        String sender = intent.getStringExtra("sender");
        if (sender == null) {
            if (Log.sLevel <= 3) {
                Log.d(tag, "no source sender info");
            }
            bret = false;
        }
        else {
            if (Log.sLevel <= 3) {
                Log.d(tag, "get sender: " + sender);
            }
        }
        
        if (bret) {
            appinfo = AppInfo.deserialize(sender);
            if (appinfo == null) {
                if (Log.sLevel <= 6) {
                    Log.e(tag, "can not get information for source and worker from intent");
                }
            }
        }
        return appinfo;
    }
    
    /**
     * The worker description is the receiver's current result data, so it has a value only while
     * an ordered broadcast is being handled and the sender or an earlier receiver set that data.
     */
    public static AppInfo getIntentWorker(BroadcastReceiver receiver, String tag) {
        boolean bret = true;
        AppInfo appinfo = null;
        final String worker = receiver.getResultData();
        if (worker == null) {
            if (Log.sLevel <= 3) {
                Log.d(tag, "there is no worker info in intent");
            }
            bret = false;
        }
        else {
            if (Log.sLevel <= 3) {
                Log.d(tag, "get worker: " + worker);
            }
        }
        if (bret) {
            appinfo = AppInfo.deserialize(worker);
            if (appinfo == null) {
                if (Log.sLevel <= 6) {
                    Log.e(tag, "can not get information on worker from intent");
                }
            }
        }
        return appinfo;
    }
    
    public static final AppInfo getAppInfo(Context ctx) {
        if (ctx != null) {
            // mask 0x1: only the device ID is needed
            Config cfg = (new SNPConfig(ctx)).getConfig(1);
            // The device ID is null when the config database holds none or cannot be read, since
            // the default for that field is null.
            AppInfo appinfo = new AppInfo(ctx.getPackageName(), 26, cfg.getDeviceID());
            return appinfo;
        }
        return null;
    }
    
    /**
     * Reports running only when the state recorder counts at least one entry; a count of zero
     * yields false.
     */
    public static boolean isAgentRunning(Context context) {
        boolean result = true;
        AgentStateRecorder stateRecorder = new AgentStateRecorder(context);
        final String appID = context.getPackageName();
        if (stateRecorder.getCount() < 1) {
            if (Log.sLevel <= 4) {
                Log.i(appID, "ifRunning() ... no application is running");
            }
            result = false;
        }
        return result;
    }
    
    /**
     * True only when the agent database yields a worker and that worker passes sameVersion against
     * this app's own description; a missing agent database also gives false.
     */
    public static boolean isWorker(Context context) {
        boolean result = false;
        AppInfo worker = Util.getWorker(context);
        if (worker == null) {
            if (Log.sLevel <= 3) {
                Log.d("Util", "isWorker(): there is no worker in agent db");
            }
        }
        else {
            AppInfo myapp = getAppInfo(context);
            if (myapp.sameVersion(worker)) {
                result = true;
            }
        }
        return result;
    }
    
    public static boolean isWorker(Context context, AppInfo worker) {
        AppInfo myapp = getAppInfo(context);
        return myapp.sameVersion(worker);
    }
    
    /**
     * The agent database is closed in finally, so an exception from getWorker does not leave it
     * open. Returns null when getAgentDB yields null.
     */
    public static AppInfo getWorker(Context context) {
        AgentDB pushdb = null;
        AppInfo worker = null;
        try {
            pushdb = AgentDB.getAgentDB(context);
            if (pushdb == null) {
                if (Log.sLevel <= 3) {
                    Log.d("Util", "isWorker(): there is no agent db");
                }
            }
            else {
                worker = pushdb.getWorker();
            }
        }
        finally {
            if (pushdb != null) {
                pushdb.close();
            }
        }
        return worker;
    }
    
    public static void sendActionToAgentService(Context context, String action) {
        if (Log.sLevel <= 3) {
            Log.d("util", "sendActionToAgentService():sending a intent to agent service with action:" + action);
        }
        Intent completeInd = new Intent(context, PushAgentService.class);
        completeInd.setAction(action);
        context.startService(completeInd);
    }
    
    /**
     * Example: a seven-character ID fails and an eight-character one passes; null fails before any
     * length check.
     */
    public static boolean isValidDeviceID(String id) {
        return id != null && id.length() >= 8;
    }
}
