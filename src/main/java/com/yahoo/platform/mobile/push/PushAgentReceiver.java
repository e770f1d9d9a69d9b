/*
 * Routes broadcasts for a push agent shared by several apps: start and stop requests, election of
 * a worker app by version, device-ID and config sharing, app-token requests, network changes and
 * service restarts. Two static fields hold state across deliveries in this process: while an
 * election runs, start requests wait in a queue, and ROOT_ELECTION_OVER drains it in arrival
 * order. An election begins when AgentDB holds no worker, or holds one with a lower version, and
 * it is run by sending ROOT_ELECTION to the agent service. Several handlers answer ordered
 * broadcasts by writing result data, code or extras, so each receiver in the chain can add its
 * answer.
 */
package com.yahoo.platform.mobile.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

public class PushAgentReceiver extends BroadcastReceiver
{
  /**
   * Built on the first delivery, because the package name needs a Context. Being static, it is
   * shared by all receiver instances in the process.
   */
  private static String TAG = null;
  /**
   * Queue of appIDs whose start requests are waiting. It is appended by handleStartPushAgent,
   * drained by handleRootElectOver, and handleStopPushAgent can remove an entry.
   */
  private static ArrayList<String> startAgentReqs = new ArrayList<String>();
  /**
   * Set when this process sends ROOT_ELECTION to the agent service, and cleared only on
   * ROOT_ELECTION_OVER. While it is set, start requests stay queued and election broadcasts from
   * other apps start no local election.
   */
  private static boolean isElectOngoing = false;

  /**
   * Dispatches on the action string. A null intent or null action returns before any work, and an
   * unknown action does nothing.
   */
  public void onReceive(Context context, Intent intent)
  {
    if (TAG == null)
      TAG = "PushAgentReceiver@" + context.getPackageName();

    if (intent == null)
      return;

    String action = intent.getAction();

    if (Log.sLevel <= 4)
      Log.i(TAG, "onReceive() - action : " + action);

    if (action == null)
      return;

    if (action.equals(Intent.ACTION_SHUTDOWN))
    {
      onSysShutDown(context);
    }
    else if (action.equals("com.yahoo.snp.android.ROOT_ELECTION"))
    {
      dealWithRootElect(context, intent);
    }
    else if (action.equals("com.yahoo.snp.android.START_PUSH_AGENT"))
    {
      handleStartPushAgent(context, intent);
    }
    else if (action.equals(Intent.ACTION_PACKAGE_REMOVED))
    {
      dealWithPackageRemove(context, intent);
    }
    else if (action.equals(Intent.ACTION_PACKAGE_REPLACED))
    {
      dealWithPackageReplaced(context, intent);
    }
    else if (action.equals("com.yahoo.snp.android.STOP_PUSH_AGENT"))
    {
      handleStopPushAgent(context, intent);
    }
    else if (action.equals("com.yahoo.snp.android.QUERY_DEVICEID_REQ"))
    {
      handleQueryDeviceID(context, intent);
    }
    else if (action.equals("com.yahoo.snp.android.GET_DEVICEID_RESULT"))
    {
      onGetDeviceIDResult(context, intent);
    }
    else if (action.equals("com.yahoo.snp.android.SYNC_AGENT_REQ"))
    {
      handleSyncAgentReq(context, intent);
    }
    else if (action.equals("com.yahoo.snp.android.GET_CONFIG_RESULT"))
    {
      onGetConfig(context, intent);
    }
    else if (action.equals("com.yahoo.snp.android.GET_APP_TOKEN_REQ"))
    {
      handleGetAppTokenReq(context, intent);
    }
    else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) ||
             action.equals(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED))
    {
      onNetworkChange(context);
    }
    else if (action.equals("com.yahoo.snp.android.LATEST.MSGID.CHANGE"))
    {
      onLatestMsgIDChange(context, intent);
    }
    else if (action.equals("com.yahoo.snp.android.RESTART_PUSH_AGENT"))
    {
      handleRelaunchPushAgentService(context, intent);
    }
    else if (action.equals("com.yahoo.snp.android.ROOT_ELECTION_OVER"))
    {
      handleRootElectOver(context);
    }
  }

  private void onSysShutDown(Context context)
  {
    AgentStateRecorder stateRecorder = new AgentStateRecorder(context);
    // Passes a null appID to removeRecord; the log line below describes this as clearing the
    // running-state records on power off.
    stateRecorder.removeRecord((String)null);

    if (Log.sLevel <= 4)
      Log.i(TAG, "onSysShutDown() - clear running state recorder when system power off");
  }
  
  /**
   * Cleans up after another package is removed: its queued app-token requests and its running
   * record are deleted. If it was the stored worker, the worker is cleared and a new election may
   * start. Returns false only when AgentDB cannot be opened; every other path returns true.
   */
  private boolean dealWithPackageRemove(Context context, Intent intent)
  {
    boolean ret = true;

    String packagename = intent.getDataString();
    if (Log.sLevel <= 3)
      Log.d(TAG, "dealWithPackageRemove() - remove: " + packagename);
    
    // A data string such as "package:com.example.app" becomes "com.example.app", which is then
    // compared with the mAppID values.
    packagename = Util.removePrefix(packagename, "package:");
    AppInfo myapp = Util.getAppInfo(context);
    // When the removed package is this app itself, nothing is cleaned up.
    if (myapp.mAppID.equals(packagename))
    {
      if (Log.sLevel <= 3)
        Log.d(TAG, "dealWithPackageRemove() - remove self, do nothing!");
      return true;
    }
    
    AgentDB pushdb = null;
    try
    {
      pushdb = AgentDB.getAgentDB(context);
      if (pushdb == null)
        return false;

      // step #1: clear get app token request from package removed package
      CmdQueue queue = new CmdQueue(context);
      queue.removeAppTokenReq(packagename);

      // step #2: clear the running record of package removed package
      AgentStateRecorder stateRecorder = new AgentStateRecorder(context);
      stateRecorder.removeRecord(packagename);

      AppInfo worker = pushdb.getWorker();
      if (worker != null && worker.mAppID.equals(packagename))
      {
        pushdb.setWorker(null);
        // Only an app that has its own running record starts the re-election, so apps that never
        // asked to start do not compete.
        if (stateRecorder.isExist(context.getPackageName()))
        {
          startIntentRootElect(context);
          if (Log.sLevel <= 4)
            Log.i(TAG, "dealWithPackageRemove() ... start to re-elect worker");
        }
      }
    }
    finally
    {
      if (pushdb != null)
        pushdb.close();
    }
    return ret;
  }
  
  /**
   * After this package is replaced, an app that was recorded as running broadcasts
   * START_PUSH_AGENT with its own appID. The broadcast is limited to holders of the
   * ACCESS_PUSHAGENT permission, and handleStartPushAgent picks it up to start the agent again.
   * Always returns true.
   */
  private boolean dealWithPackageReplaced(Context context, Intent intent)
  {
    AgentStateRecorder stateRecorder = new AgentStateRecorder(context);
    if (stateRecorder.isExist(context.getPackageName()))
    {
      Intent startIntent = new Intent("com.yahoo.snp.android.START_PUSH_AGENT");
      startIntent.putExtra("appID", context.getPackageName());
      context.sendBroadcast(startIntent, "com.yahoo.snp.android.permission.ACCESS_PUSHAGENT");
      if (Log.sLevel <= 4)
        Log.i(TAG, "dealWithPackageReplaced() ... send start PushAgent broadcast");
    }
    
    return true;
  }

  private void dealWithRootElect(Context context, Intent intent)
  {
    // Either a missing sender or a missing candidate worker ends the handling.
    AppInfo sapp = Util.getIntentSender(intent, TAG);
    if (sapp == null)
      return;

    AppInfo wapp = Util.getIntentWorker(this, TAG);
    if (wapp == null)
      return;
    
    AppInfo myapp = Util.getAppInfo(context);
    // Ignores the election broadcast that this app sent itself.
    if (sapp.mAppID.equals(myapp.mAppID))
      return;

    if (Log.sLevel <= 3)
      Log.d(TAG, "dealWithRootElect() - myapp: " + myapp.mAppID + " sapp: " + sapp.mAppID + " wapp: " + wapp.mAppID);
    
    // If this app has a higher version than the candidate, it replaces the ordered broadcast's
    // result data with its own serialized AppInfo. Later receivers and the sender then see it as
    // the candidate.
    if (myapp.higherVersion(wapp))
    {
      setResultData(myapp.serialize());
      if (Log.sLevel <= 3)
        Log.d(TAG, "dealWithRootElect() - put " + myapp.mAppID + " into intent from" + sapp.mAppID);
    }

    // Receives the candidate as read before setResultData, not this app's entry.
    if (!isElectOngoing)
      responseIntentRootElect(context, wapp);
  }

  /**
   * Starts an election in this process if AgentDB has no stored worker, or if the broadcast's
   * candidate has a higher version than the stored one. If AgentDB cannot be opened, it returns
   * without electing.
   */
  private void responseIntentRootElect(Context context, AppInfo wapp)
  {
    boolean isElect = false;
    AgentDB pushdb = null;
    AppInfo localWorker;
    try
    {
      pushdb = AgentDB.getAgentDB(context);
      if (pushdb == null)
        return;

      localWorker = pushdb.getWorker();
    }
    finally
    {
      if (pushdb != null)
        pushdb.close();
    }

    if (localWorker == null)
    {
      isElect = true;
      if (Log.sLevel <= 3)
      {
        Log.d(TAG, "responseIntentRootElect() - no worker inform in local");
      }
    }
    else
    {
      if (wapp.higherVersion(localWorker))
      {
        isElect = true;
        if (Log.sLevel <= 3)
        {
          Log.d(TAG, "responseIntentRootElect() - local worker: " + localWorker.serialize() + ", current worker: " + wapp.serialize());
        }
      }
    }

    if (isElect)
    {
      isElectOngoing = true;
      Util.sendActionToAgentService(context, "com.yahoo.snp.android.ROOT_ELECTION");
    }
  }

  /**
   * Applies a config from the "configure" extra; a missing or empty extra changes nothing. The
   * whole config is stored, and then mask bits choose the side effects: 0x800000 applies the log
   * level and 0x800 switches log storage. For example, a mask of 0x800800 applies both, while
   * 0x800000 alone leaves log storage as it was.
   */
  private void updateCfg(Context context, Intent intent)
  {
    String cfgStr = intent.getStringExtra("configure");
    if (cfgStr != null && cfgStr.length() > 0)
    {
      Config cfg = new Config(cfgStr);
      SNPConfig config = new SNPConfig(context);
      config.setConfig(cfg);
      
      // for changing log level
      int mask = cfg.getMask();
      if ((mask & 0x800000) != 0)
        Log.setLevel(cfg.getLogLevel());
      
      // for saving log
      if ((mask & 0x800) != 0)
      {
        if (cfg.getIfSaveLog())
          Log.enableLogStore(context);
        else
          Log.disableLogStore(context);      
      }
    }
  }
  
  /**
   * A request without an appID is dropped. The config is applied even when the request has to wait
   * behind an election.
   */
  private void handleStartPushAgent(Context context, Intent intent)
  {
    String whoStart = intent.getStringExtra("appID");
    if (whoStart == null)
      return;

    updateCfg(context, intent);

    if (Log.sLevel <= 3)
      Log.d(TAG, "handleStartPushAgent() - isElectOngoing:" + isElectOngoing + " whoStart:" + whoStart);
    
    startAgentReqs.add(whoStart);
    if (!isElectOngoing)
    {
      // Takes the head of the queue rather than whoStart, which keeps first-come order.
      String starter = startAgentReqs.remove(0);
      handleStartPushAgentRequest(context, starter);
    }
  }

  /**
   * Clears the election flag and replays queued start requests in arrival order. A replay that
   * starts a new election sets isElectOngoing, which ends the loop and leaves the rest for the
   * next ROOT_ELECTION_OVER. Example: with [A, B, C] queued, if A's replay starts an election, B
   * and C stay queued.
   */
  private void handleRootElectOver(Context context)
  {
    isElectOngoing = false;
    if (startAgentReqs == null || startAgentReqs.size() <= 0)
      return;

    do
    {
      if (startAgentReqs.size() <= 0)
        return;

      String starter = startAgentReqs.remove(0);
      if (Log.sLevel <= 3)
        Log.d(TAG, "handleRootElectOver() - isElectOngoing:" + isElectOngoing + " starter:" + starter);
      // In a do-while, continue jumps to the loop condition, so a null entry is skipped and
      // draining goes on.
      if (starter == null)
        continue;

      handleStartPushAgentRequest(context, starter);
    }
    while (!isElectOngoing);
  }

  private void handleStartPushAgentRequest(Context context, String whoStart)
  {
    AgentStateRecorder stateRecorder = new AgentStateRecorder(context);
    // The running record is written before the election check, so isExist checks elsewhere, such
    // as in dealWithPackageRemove, already see this starter.
    stateRecorder.addRecord(whoStart);

    startIntentRootElect(context);
  }

  /**
   * Compares this app with the worker stored in AgentDB. If there is no worker, or this app's
   * version is higher, it marks an election as ongoing and sends ROOT_ELECTION. If the versions
   * are equal, it sends START_SERVICE instead. If this app is lower, nothing happens. If AgentDB
   * fails to open, the flag is left unchanged.
   */
  private void startIntentRootElect(Context context)
  {
    boolean isElect = false;
    AgentDB pushdb = null;
    AppInfo localWorker;
    try
    {
      pushdb = AgentDB.getAgentDB(context);
      if (pushdb == null)
        return;

      localWorker = pushdb.getWorker();
    }
    finally
    {
      if (pushdb != null)
        pushdb.close();
    }

    AppInfo myapp = Util.getAppInfo(context);
    if (localWorker == null)
    {
      isElect = true;
    }
    else
    {
      if (myapp.higherVersion(localWorker))
      {
        isElect = true;
      }
      else if (myapp.sameVersion(localWorker))
      {
        Util.sendActionToAgentService(context, "com.yahoo.snp.android.START_SERVICE");
      }
    }
    if (Log.sLevel <= 3)
      Log.d(TAG, "startIntentRootElect() - if elect : " + isElect + ", local Worker: " + (localWorker != null ? localWorker.serialize() : "null"));

    if (isElect)
    {
      isElectOngoing = true;
      Util.sendActionToAgentService(context, "com.yahoo.snp.android.ROOT_ELECTION");
    }
  }

  private void handleStopPushAgent(Context context, Intent intent)
  {
    String whoStop = intent.getStringExtra("appID");
    if (Log.sLevel <= 4)
      Log.i(TAG, "handleStopPushAgent() - appID : " + whoStop);

    // ArrayList.remove(Object) drops the first matching queued entry, so a stop that arrives
    // during an election cancels that app's pending start.
    startAgentReqs.remove(whoStop);
    AgentStateRecorder stateRecorder = new AgentStateRecorder(context);
    stateRecorder.removeRecord(whoStop);
    
    AgentDB pushdb = null;
    AppInfo worker;

    try
    {
      pushdb = AgentDB.getAgentDB(context);
      if (pushdb == null)
      {
        if (Log.sLevel <= 6)
          Log.e(TAG, "handleStopPushAgent() open AgentDB failed");
        return;
      }

      worker = pushdb.getWorker();
    }
    finally
    {
      if (pushdb != null)
        pushdb.close();
    }

    AppInfo myapp = Util.getAppInfo(context);
    // The stop goes to the service only when the stored worker has the same version as this app.
    if (worker == null || !myapp.sameVersion(worker))
      return;

    Intent intentService = new Intent(context, PushAgentService.class);
    intentService.putExtra("appID", whoStop);
    intentService.setAction("com.yahoo.snp.android.STOP_SERVICE");
    context.startService(intentService);
  }

  /**
   * Puts the device ID in the result data. The extras tag it with agentVersion 26, so later
   * receivers in the ordered broadcast can compare versions.
   */
  private void setQueryDeviceIDResult(String id)
  {
    Bundle extra = new Bundle();
    extra.putInt("agentVersion", 26);
    setResultExtras(extra);
    setResultData(id);
  }

  private void handleQueryDeviceID(Context context, Intent intent)
  {
    SNPConfig conf = new SNPConfig(context);
    Config cfg = conf.getConfig(1);
    String id = cfg.getDeviceID();
    if (Log.sLevel <= 3)
      Log.d(TAG, "handleQueryDeviceID id=" + id + " resultData" + getResultData());

    // IDs of eight characters or fewer are never offered.
    if (id == null || id.length() <= 8)
      return;

    if (getResultData() == null)
    {
      setQueryDeviceIDResult(id);
    }
    else
    {
      // An existing answer is replaced only if it came from a lower agentVersion; a missing
      // version counts as 0. Example: a prior answer tagged 20 is overwritten, while one tagged 26
      // or higher is kept.
      Bundle extra = getResultExtras(false);
      if (extra != null)
      {
        int version = extra.getInt("agentVersion", 0);
        if (26 > version)
          setQueryDeviceIDResult(id);
      }
      else
      {
        // Result data without extras is left as it is and only logged.
        if (Log.sLevel <= 6)
          Log.e(TAG, "handleQueryDeviceID() - go to abnormal case!!!");
      }
    }
  }

  private void onGetConfig(Context context, Intent intent)
  {
    String appId = context.getPackageName();
    String sender = intent.getStringExtra("appID");

    // Ignores config broadcasts sent under this app's own package name.
    if (appId == null || appId.equals(sender))
      return;
    
    String cfgStr = intent.getStringExtra("configure");
    Config cfg = null;
    if (cfgStr != null && cfgStr.length() > 0)
    {
      cfg = new Config(cfgStr);
      // A config with a zero mask is not stored; any other config is stored with the current time
      // as its timestamp.
      if (cfg.getMask() != 0)
      {
        SNPConfig conf = new SNPConfig(context);
        cfg.setCfgTimestamp(System.currentTimeMillis());
        conf.setConfig(cfg);
      }
    }

    if (Log.sLevel <= 4)
      Log.i(TAG, "onGetConfig() : cfg = " + cfg);
  }

  private void onGetDeviceIDResult(Context context, Intent intent)
  {
    String appId = context.getPackageName();
    String sender = intent.getStringExtra("appID");

    // Applies the same self-filter and the same rule of more than eight characters as
    // handleQueryDeviceID.
    if (appId == null || appId.equals(sender))
      return;
    
    String id = intent.getStringExtra("devID");
    if (id != null && id.length() > 8)
    {
      SNPConfig conf = new SNPConfig(context);
      Config cfg = new Config(1);
      cfg.setDeviceID(id);
      conf.setConfig(cfg);
    }
    
    if (Log.sLevel <= 3)
      Log.d(TAG, "onGetDeviceID() - device id = " + id);
  }
  
  /**
   * Both helpers use the ordered broadcast's result code as a shared counter, so each contribution
   * gets its own numbered key.
   */
  private void handleSyncAgentReq(Context context, Intent intent)
  {
    handleQueryAgentStateReq(context, intent);
    handleQueryGetAppTokenReq(context, intent);
  }

  private void handleQueryAgentStateReq(Context context, Intent intent)
  {
    AgentStateRecorder stateRecorder = new AgentStateRecorder(context);
    String appID = context.getPackageName();
    if (stateRecorder.isExist(appID))
    {
      // Example: an incoming code of 2 becomes 3, and this app adds "agentState3". Only apps with
      // a running record increment the code.
      int ret = this.getResultCode() + 1;
      this.setResultCode(ret);
      Bundle bundle = getResultExtras(true);
      bundle.putString("agentState" + Integer.toString(ret), appID);
      if (Log.sLevel <= 4)
        Log.i(TAG, "handleAgentStateQueryReq() - my name is : " + appID + ", i'm running");
    }
    else
    {
      if (Log.sLevel <= 4)
        Log.i(TAG, "handleAgentStateQueryReq() - my name is : " + appID + ", i'm not running");
    }
  }

  /**
   * Flattens the queued app-token requests into parallel arrays, where index i of every array
   * describes the same request. After copying them, it calls removeAppTokenReq with null, then
   * nests the arrays under "getAppToken<n>", where n is the result code after incrementing. The
   * code is untouched when nothing is queued.
   */
  private void handleQueryGetAppTokenReq(Context context, Intent intent)
  {
    CmdQueue queue = new CmdQueue(context);
    List<GetAppTokenReq> queryList = new ArrayList<GetAppTokenReq>();
    int size = queue.getGetAppTokenReq(queryList, -1);
    if (size > 0)
    {
      int ret = this.getResultCode() + 1;
      this.setResultCode(ret);
      int[] reqID = new int[size];
      String[] appID = new String[size];
      boolean[] isBg = new boolean[size];
      long[] expire = new long[size];
      int[] tryCount = new int[size];

      GetAppTokenReq req;
      for (int i = 0; i < size; i++)
      {
        req = queryList.get(i);
        reqID[i] = req.getReqID();
        appID[i] = req.getAppID();
        isBg[i] = req.getIsBackground();
        expire[i] = req.getExpire();
        tryCount[i] = req.getTryCount();
      }
      queue.removeAppTokenReq((GetAppTokenReq) null);

      Bundle reqBundle = new Bundle();
      reqBundle.putIntArray("reqID", reqID);
      reqBundle.putStringArray("appID", appID);
      reqBundle.putBooleanArray("isBackground", isBg);
      reqBundle.putLongArray("expire", expire);
      reqBundle.putIntArray("tryCount", tryCount);

      Bundle bundle = getResultExtras(true);
      bundle.putBundle("getAppToken" + Integer.toString(ret), reqBundle);
    }
  }

  /**
   * Decides where a token request is kept. With no known worker, only this app's own request is
   * queued and others return false. If this app is the worker, requests from any app are queued.
   * Otherwise nothing is queued and the method returns false. When reqID is missing it is 0, and
   * isBackground defaults to true.
   */
  private boolean handleGetAppTokenReq(Context context, Intent intent)
  {
    int reqID = intent.getIntExtra("reqID", 0);
    String appID = intent.getStringExtra("appID");
    long expire = intent.getIntExtra("expire", 0);
    boolean isBackground = intent.getBooleanExtra("isBackground", true);

    if (Log.sLevel <= 4)
      Log.i(TAG, "handleGetAppTokenReq() - reqID : " + reqID + ", appID : " + appID);
    if (appID == null)
      return false;

    boolean ret = false;
    CmdQueue queue = new CmdQueue(context);

    // Step #1: add get app token req into db if worker not presents.
    AppInfo worker = Util.getWorker(context);
    if (worker == null)
    {
      if (Log.sLevel <= 4)
        Log.d(TAG, "handleGetAppTokenReq() - no worker, retain in " + appID);
      if (context.getPackageName().equals(appID))
        ret = queue.addGetAppTokenReq(new GetAppTokenReq(reqID, appID, expire, isBackground, 0, null));
      return ret;
    }
    
    if (Util.isWorker(context, worker))
    {
      if (Log.sLevel <= 4)
        Log.d(TAG, "handleGetAppTokenReq() - retain in worker:" + worker.mAppID);
      ret = queue.addGetAppTokenReq(new GetAppTokenReq(reqID, appID, expire, isBackground, 0, null));
    }

    // Step #2: trigger get app token req & io if necessary
    if (ret && Util.isAgentRunning(context))
    {
      if (Log.sLevel <= 4)
        Log.d(TAG, "handleGetAppTokenReq() - handle app token req in worker:" + worker.mAppID);
      Util.sendActionToAgentService(context, "com.yahoo.snp.android.CHECK_GET_APPTOKEN_IND");
    }

    return ret;
  }

  private void onNetworkChange(Context context)
  {
    // Only the worker, and only while its agent is running, forwards network changes to the
    // service.
    if (Util.isWorker(context) && Util.isAgentRunning(context))
    {
      // network status changes
      // connect <--> disconnect
      // connect(WIFI) <--> connect(3G)
      if (NetworkHelper.checkNetworkChange(context, false))
      {
        if (Log.sLevel <= 3)
          Log.d(TAG, "onNetworkChange: this network change is valid!");
        Util.sendActionToAgentService(context, "com.yahoo.snp.android.connectivity.change");
      }
      else if (Log.sLevel <= 3)
        Log.d(TAG, "onNetworkChange: this network change is invalid!");
    }
  }

  private void onLatestMsgIDChange(Context context, Intent intent)
  {
    // A missing msgID extra stores 0.
    int id = intent.getIntExtra("msgID", 0);
    
    SNPConfig conf = new SNPConfig(context);
    Config cfg = new Config(2097152);
    cfg.setLatestMsgID(id);
    conf.setConfig(cfg);

    if (Log.sLevel <= 3)
      Log.d(TAG, "onLatestMsgIDChange() - new msgID = " + id);
  }
  
  /**
   * Kills the given process and then starts PushAgentService again. A processID of 1 or less,
   * including a missing extra that reads as 0, is ignored.
   */
  public void handleRelaunchPushAgentService(Context context, Intent intent)
  {
    int processId = intent.getIntExtra("processID", 0);
    if (processId > 1)
    {
      if (Log.sLevel <= 3)
        Log.d(TAG, "handleRelaunchPushAgentService(): kill agent service process:" + processId + " for restarting service");
      Process.killProcess(processId);

      if (Log.sLevel <= 3)
        Log.d(TAG, "handleRelaunchPushAgentService(): after kill process:" + processId);

      // Relaunch the agent service
      Intent completeInd = new Intent(context, PushAgentService.class);
      context.startService(completeInd);
    }
  }
}
