/*
 * Handles the results of push-agent ordered broadcasts and turns each one into stored state plus a
 * follow-up intent to PushAgentService. onReceive picks one of three handlers by action.
 * Root-election results store the elected worker app and its device ID. Device-ID query results
 * store a valid ID and notify both subscribers and the service. Sync-agent results unpack
 * app-token requests and running agent IDs into CmdQueue and AgentStateRecorder. The handlers read
 * their input from the ordered-broadcast result fields (result data, code and extras) as well as
 * from the intent.
 */
package com.yahoo.platform.mobile.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

class OrderReturnReceiver extends BroadcastReceiver {
    /**
     * Static and built lazily from the first Context's package name, so every later instance
     * reuses that first value.
     */
    private static String TAG = null;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // A Context is needed to build the tag, and one is only available here.
        if (TAG == null) {
            TAG = "OrderReturnReceiver@" + ctx.getPackageName();
        }

        String action = intent.getAction();
        if (Log.sLevel <= 4) {
            Log.i(TAG, "onReceive() - action : " + action);
        }

        // Actions other than these three are ignored.
        if (action.equals("com.yahoo.snp.android.ROOT_ELECTION")) {
            dealWithRootElectReturn(ctx, intent);
        } else if (action.equals("com.yahoo.snp.android.QUERY_DEVICEID_REQ")) {
            onQueryDevIDComplete(ctx, intent);

        } else if (action.equals("com.yahoo.snp.android.SYNC_AGENT_REQ")) {
            onSyncAgentComplete(ctx);

        }
    }

    /**
     * The worker is stored and the service started only when both a sender and a worker app
     * resolve. Otherwise nothing changes and false is returned.
     */
    private boolean dealWithRootElectReturn(Context context, Intent intent) {
        boolean result = false;

        AppInfo sapp = Util.getIntentSender(intent, TAG);
        if (sapp != null) {
            AppInfo wapp = Util.getIntentWorker(this, TAG);
            if (wapp != null) {
                // Only a valid worker device ID is written, so an invalid one leaves the stored
                // config unchanged.
                if (Util.isValidDeviceID(wapp.mDevID)) {
                    SNPConfig conf = new SNPConfig(context);
                    Config cfg = new Config(1);
                    cfg.setDeviceID(wapp.mDevID);
                    conf.setConfig(cfg);
                }

                AgentDB pushdb = null;
                // The finally block closes the database even if setWorker throws.
                try {
                    pushdb = AgentDB.getAgentDB(context);
                    if (pushdb == null) {
                        if (Log.sLevel <= 6) {
                            Log.e(TAG, "dealWithRootElectReturn() - can not initialize PushDB");
                        }
                    } else {
                        pushdb.setWorker(wapp);
                    }
                } finally {
                    if (pushdb != null) pushdb.close();
                }

                if (Log.sLevel <= 3) {
                    Log.d(TAG, "dealWithRootElectReturn()  sapp: " + sapp.mAppID + ", wapp: " + wapp.mAppID);
                }

                AppInfo myapp = Util.getAppInfo(context);
                Intent startAgent = new Intent(context, PushAgentService.class);
                startAgent.setAction("com.yahoo.snp.android.NEGOTIATION_COMPLETE");
                // isWorker tells the service whether this app's version matches the elected
                // worker's version.
                if (myapp.sameVersion(wapp)) {
                    startAgent.putExtra("isWorker", true);
                } else {
                    startAgent.putExtra("isWorker", false);
                }
                context.startService(startAgent);

                result = true;
            }
        }
        return result;
    }

    private void onQueryDevIDComplete(Context context, Intent ret) {
        // The ID comes from the result data left by earlier receivers, not from the intent extras.
        String id = getResultData();
        if (Log.sLevel <= 3) {
            Log.d(TAG, "onQueryDevIDComplete result data=" + id);
        }

        // The ID must be longer than 8 characters. For example, "12345678" has length 8 and falls
        // to the else branch, which reports result -1 to the service.
        if (id != null && id.length() > 8) {
            if (Log.sLevel <= 4) {
                Log.i(TAG, "onQueryDevIDRsp() - get valid device id : " + id);
            }

            SNPConfig conf = new SNPConfig(context);
            Config cfg = new Config(1);
            cfg.setDeviceID(id);
            conf.setConfig(cfg);

            // send to user
            Intent intent = new Intent("com.yahoo.snp.android.GET_DEVICEID_RESULT");
            intent.addCategory("com.yahoo.snp.android.SUBSCRIBE_SERVICE");
            intent.putExtra("errMsg", "get from query");
            intent.putExtra("result", 0);
            intent.putExtra("devID", id);
            intent.putExtra("appID", context.getPackageName());
            // Only receivers holding the push-agent permission get this broadcast.
            context.sendBroadcast(intent, "com.yahoo.snp.android.permission.ACCESS_PUSHAGENT");

            // send to service
            Intent svrInd = new Intent(context, PushAgentService.class);
            svrInd.setAction("com.yahoo.snp.android.QUERY_DEVICEID_COMPLETE");
            svrInd.putExtra("result", 0);
            svrInd.putExtra("devID", id);
            context.startService(svrInd);
        } else {
            // A failure sends the service result -1 with no devID extra, and the config is left
            // untouched.
            Intent svrInd = new Intent(context, PushAgentService.class);
            svrInd.setAction("com.yahoo.snp.android.QUERY_DEVICEID_COMPLETE");
            svrInd.putExtra("result", -1);
            context.startService(svrInd);
        }
    }

    private void onSyncAgentComplete(Context context) {
        // The result code is used as the number of numbered entries. For example, 2 reads
        // getAppToken1 and getAppToken2, and also agentState1 and agentState2.
        int ret = getResultCode();
        if (ret > 0) {
            // Passing false returns null instead of creating an empty bundle, and the null case
            // skips all recording.
            Bundle extra = getResultExtras(false);
            if (extra != null) {

                List<String> appIDList = new ArrayList<String>();
                List<GetAppTokenReq> reqList = new ArrayList<GetAppTokenReq>();

                for (int i = 0; i < ret; i++) {
                    Bundle reqBundle = extra.getBundle("getAppToken" + Integer.toString(i + 1));
                    if (reqBundle != null) {
                        int[] reqID = reqBundle.getIntArray("reqID");
                        String[] appID = reqBundle.getStringArray("appID");
                        boolean[] isBg = reqBundle.getBooleanArray("isBackground");
                        long[] expire = reqBundle.getLongArray("expire");
                        int[] tryCount = reqBundle.getIntArray("tryCount");
                        try {
                            // The arrays are read in parallel up to reqID's length. If a sibling
                            // array is shorter, the catch ends that bundle early, and the requests
                            // added before the error stay in reqList.
                            for (int j = 0; j < reqID.length; j++) {
                                reqList.add(new GetAppTokenReq(reqID[j], appID[j], expire[j], isBg[j], tryCount[j], null));
                            }
                        } catch (ArrayIndexOutOfBoundsException e) {
                            if (Log.sLevel <= 6) {
                                Log.e(TAG, "onQueryGetAppTokenReqComplete() ... out of bounds!");
                            }
                        }
                    }

                    // The agent state is read for each index even when the matching token bundle
                    // is missing.
                    String runningAppID = extra.getString("agentState" + Integer.toString(i + 1));
                    if (runningAppID != null) {
                        appIDList.add(runningAppID);
                    }
                }

                if (reqList.size() > 0) {
                    CmdQueue queue = new CmdQueue(context);
                    // ret is reused here to hold the count returned by the queue, which is only
                    // logged.
                    ret = queue.addGetAppTokenReq(reqList);
                    if (Log.sLevel <= 4) {
                        Log.i(TAG, "onSyncAgentComplete() ... there are [" + ret + "] get appToken request");
                    }
                }

                if (appIDList.size() > 0) {
                    AgentStateRecorder stateRecorder = new AgentStateRecorder(context);
                    ret = stateRecorder.addRecord(appIDList);
                    if (Log.sLevel <= 4) {
                        Log.i(TAG, "onSyncAgentComplete() ... there are [" + ret + "] running agent user");
                    }
                }
            }
        }

        // This is sent on every path, including a non-positive code or missing extras, so the
        // service always hears that the sync finished.
        Util.sendActionToAgentService(context, "com.yahoo.snp.android.SYNC_AGENT_COMPLETE");
    }

}
