/*
 * Runs a push agent as a started Android service driven by action intents: each intent received
 * through onStartCommand is dispatched by handleCmd to a step of a state machine kept in mStatus.
 * The normal path goes from device-ID lookup (peers first, then a RegisterHandler request) through
 * optional peer sync and config fetch to startHandler, which arms the config timer, starts
 * app-token subscriptions and starts the NotificationHandler. Async callbacks from the handlers do
 * not act directly; they post follow-up actions back to this service with startService, so each
 * step runs again through handleCmd. AlarmManager drives the CHECK_ALIVE keep-alive and the
 * delayed retries, whose counter is persisted through RetryUtil. A receiver registered at runtime
 * answers STATE_QUERY_REQ broadcasts with a snapshot of this agent's state.
 */
package com.yahoo.platform.mobile.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.yahoo.platform.mobile.push.handler.ConfigHandler;
import com.yahoo.platform.mobile.push.handler.RegisterHandler;
import com.yahoo.platform.mobile.push.handler.SubscribeHandler;
import com.yahoo.platform.mobile.push.handler.notification.NotificationHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PushAgentService extends Service implements
		ConfigHandler.IConfigHandlerCB,
		RegisterHandler.IGetDeviceIDCB,
		SubscribeHandler.ISubscribeCB,
		NotificationHandler.INotificationCB {

	/**
	 * Set in onCreate from the package name, so log calls before that point would pass a null tag.
	 */
	private String TAG;

	private AlarmManager mAlarmManager;

	private NotificationHandler mNotifHandler;

	private SubscribeHandler mSubscribeHandler;

	private StateQueryReceiver mStateQueryReceiver;

	private CmdQueue mSubCmdQueue;

	/**
	 * Volatile because StateQueryReceiver also reads it; sendIntentRootElect sets it and
	 * onNegotiationComplete clears it, and while it is set onGetDeviceIDComplete ignores results.
	 */
	private volatile boolean mIsNegotiation = false;
	/**
	 * Set while a device-ID query or register request is outstanding, so a re-entered
	 * syncAgentData only logs and waits instead of sending a second request.
	 */
	private boolean mIsGettingDevID = false;
	/**
	 * Makes the first missing-ID attempt a broadcast to peer agents; every later attempt goes to
	 * RegisterHandler instead.
	 */
	private boolean mHasQueryDevID = false;
	/**
	 * True while a SYNC_AGENT_REQ broadcast is outstanding; during that time STOP_SERVICE app IDs
	 * are cached rather than lost.
	 */
	private boolean mIsSyncAgent = false;

	/**
	 * App IDs whose stop arrived during a peer sync; getSyncRunningState removes them from
	 * AgentStateRecorder before counting.
	 */
	private List<String> mStopReqCache = new ArrayList<String>();

	/**
	 * True while SubscribeHandler has a transaction running; it keeps a second transaction from
	 * starting and defers a stop from status 5 to status 6.
	 */
	private boolean mIsGettingAppToken = false;

	/**
	 * State machine value, 0 at creation; doStopAgent maps 1 to 2, 3 to 4 and 5 to 6 (with a token
	 * request pending), startAgentService maps them back, startHandler sets 5 and a completed stop
	 * sets 7.
	 */
	private int mStatus;

	private SNPAlarm mConfigTimer;

	/**
	 * Restored from persistent storage in onCreate, so retry backoff continues across service
	 * restarts; config and device-ID retries share this one counter.
	 */
	private int mCurrentRetryCounter;

	/**
	 * Created on the thread that constructs the service; handlers post results through it and
	 * onSubscribeComplete uses it for delayed retries.
	 */
	Handler mHandler = new Handler();

	private Config mAgentCfg = null;

	/**
	 * Static, so it carries over from an earlier instance in the same process; onDestroy sets it
	 * and onCreate reads it in checkServiceCrash before clearing it.
	 */
	static boolean hasDestroyed = false;

	/**
	 * Maps app ID to its last app token; reported as JSON in state query replies.
	 */
	private KeyValueStore mTokenKeyValue;
	/**
	 * Maps app ID to the GMT time of its last notification; reported as JSON in state query
	 * replies.
	 */
	private KeyValueStore mNotifKeyValue;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is controlled only through startService intents.
		return null;
	}

	@Override
	public void onCreate() {
		Context context = getBaseContext();
		mAlarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// The notification handler must exist before checkServiceCrash runs below, because that
		// method stops it.
		mNotifHandler = new NotificationHandler(getApplicationContext(),
				mAlarmManager, this);
		mSubscribeHandler = new SubscribeHandler(context, mHandler);
		mSubCmdQueue = new CmdQueue(context);
		mSubscribeHandler.setCmdQueue(mSubCmdQueue, this);
		mStatus = 0;

		mConfigTimer = new SNPAlarm(context, mAlarmManager,
				new ConfigTimerCB(), "ConfigValidTimer");

		mTokenKeyValue = new KeyValueStore(context, "SNP_KV_TOKEN");
		mNotifKeyValue = new KeyValueStore(context, "SNP_KV_NOTIF");

		TAG = "PushAgentService@" + context.getPackageName();
		if (Log.sLevel <= 4) {
			Log.i(TAG, "onCreate()...hasDestroyed:" + hasDestroyed);
		}

		// Loads the stored config before anything reads mAgentCfg during intent handling.
		initAgentConfig(context);

		mCurrentRetryCounter = RetryUtil.getCurrentRetryCount(context);

		// Must run before hasDestroyed is cleared on the next line, because the check depends on
		// the value left by an earlier instance.
		checkServiceCrash(context);

		hasDestroyed = false;
	}

	@Override
	public void onStart(Intent intent, int startID) {
		if (Log.sLevel <= 4) {
			Log.i(TAG, "onStart() - startID : " + startID);
		}
		handleCmd(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (Log.sLevel <= 4) {
			Log.i(TAG, "onStartCommand() - flags : " + flags + ", startId : "
					+ startId);
		}
		handleCmd(intent);

		if (Log.sLevel <= 4) {
			Log.i(TAG, "onStartCommand()... finish");
		}
		// Sticky, so the system restarts the service after a kill and delivers a null intent,
		// which handleCmd ignores.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Status 7 means the stop was deliberate, so the keep-alive alarm is cancelled; any other
		// status re-arms CHECK_ALIVE at the retry interval so the agent relaunches.
		if (mStatus == 7) {
			enableServiceCheck(false, false);
		} else {
			enableServiceCheck(true, true);
		}

		if (mNotifHandler != null) {
			mNotifHandler.stopHandler();
			mNotifHandler = null;
		}

		if (mStateQueryReceiver != null) {
			// Unregistered on the application context because checkStateQueryReceiver registered
			// it there.
			getBaseContext().getApplicationContext().unregisterReceiver(
					mStateQueryReceiver);
		}

		mConfigTimer.stopAlarm();

		Log.disableLogStore(this);

		hasDestroyed = true;
		if (Log.sLevel <= 3) {
			Log.d(TAG, "onDestory().. status = " + mStatus);
		}
	}

	/**
	 * If this app is the worker and AgentStateRecorder still lists running apps while hasDestroyed
	 * is false, it sends START_SERVICE to the agent service and cancels the keep-alive alarm and
	 * the notification handler.
	 */
	private void checkServiceCrash(Context context) {
		AgentStateRecorder stateRecorder = new AgentStateRecorder(context);

		if (Log.sLevel <= 4) {
			Log.i(TAG, "checkServiceCrash()...");
		}

		if (Util.isWorker(context)) {
			if (stateRecorder.getCount() > 0 && !hasDestroyed) {
				Util.sendActionToAgentService(context,
						"com.yahoo.snp.android.START_SERVICE");

				enableServiceCheck(false, false);
				mNotifHandler.stopHandler();
				if (Log.sLevel <= 4) {
					Log.i(TAG, "checkServiceCrash() - start service!");
				}
			}
		}
	}

	/**
	 * Unknown actions and a null action are ignored; the result is false only when
	 * sendIntentRootElect reports false.
	 */
	private boolean handleCmd(Intent intent) {
		boolean handled = true;

		if (intent != null) {
			String action = intent.getAction();

			if (Log.sLevel <= 3) {
				Log.d(TAG, "handleCmd() : action= " + action
						+ ", mStatus = " + mStatus + ", mIsNegotiation="
						+ mIsNegotiation);
			}

			if (action != null) {
				if (action.equals("com.yahoo.snp.android.START_SERVICE")) {
					// A START_SERVICE during a sync in progress (status 1) does not restart the
					// sync, but the state query receiver is still ensured.
					if (mStatus != 1) {
						startAgentService();
					}
					checkStateQueryReceiver();
				} else if (action
						.equals("com.yahoo.snp.android.QUERY_DEVICEID_COMPLETE")) {
					mIsGettingDevID = false;
					// Result 0 marks success; the peer's ID is set only in memory, and a failed
					// query still re-enters syncAgentData, which then falls back to
					// RegisterHandler because mHasQueryDevID is set.
					if (intent.getIntExtra("result", -1) == 0) {
						mAgentCfg.setDeviceID(intent
								.getStringExtra("devID"));
					}

					syncAgentData();
				} else if (action.equals("com.yahoo.snp.android.SYNC_AGENT_COMPLETE")) {
					// After the peer sync, syncing continues while any app is still recorded as
					// running; otherwise the service goes down the stop path.
					if (getSyncRunningState()) {
						syncAgentData();
					} else {
						stopAgentService(null);
					}
				} else if (action.equals("com.yahoo.snp.android.GET_CONFIG_COMPLETE")) {
					updateConfig();
				} else if (action.equals("com.yahoo.snp.android.CHECK_ALIVE")) {
					checkServiceAlive();
				} else if (action.equals("com.yahoo.snp.android.STOP_SERVICE")) {
					stopAgentService(intent);
				} else if (action
						.equals("com.yahoo.snp.android.connectivity.change")) {
					onConnectivityChange();
				} else if (action
						.equals("com.yahoo.snp.android.CHECK_GET_APPTOKEN_IND")) {
					checkAppTokenReq();
				} else if (action.equals("com.yahoo.snp.android.ROOT_ELECTION")) {
					if (!sendIntentRootElect()) {
						handled = false;
					}
					checkStateQueryReceiver();
				} else if (action
						.equals("com.yahoo.snp.android.NEGOTIATION_COMPLETE")) {
					onNegotiationComplete(intent);
				} else if (action
						.equals("com.yahoo.snp.android.GET_DEV_ID_COMPLETE")) {
					syncAgentData();
				} else if (action.equals("com.yahoo.snp.android.CONFIG_INVLIAD")) {
					onConfigInvalid();
				} else if (action.equals("com.yahoo.snp.android.RECEIVE_NOTIF")) {
					onRecevieNotif(intent);
				}
			}
		}
		return handled;
	}

	/**
	 * Statuses 3 and 7 are left alone; for example, a start at status 4 (stop pending during a
	 * config fetch) returns it to 3 so the fetch result is used normally.
	 */
	private void startAgentService() {
		if (Log.sLevel <= 4) {
			Log.i(TAG, "startAgentService() - mStatus : " + mStatus);
		}

		switch (mStatus) {
		case 0:
		case 1:
			syncAgentData();
			break;
		case 2:
			mStatus = 1;
			break;
		case 4:
			mStatus = 3;
			break;
		case 5:
			startHandler();
			break;
		case 6:
			mStatus = 5;
			break;
		}
	}

	/**
	 * Each pass advances at most one step (ask peers, register, sync peers, or update config), and
	 * the matching completion action calls it again.
	 */
	private void syncAgentData() {

		if (Log.sLevel <= 4) {
			Log.i(TAG, "syncAgentData() - status : " + mStatus);
		}
		if (mStatus == 2) {
			// A stop requested while syncing (status 2) is carried out here, where doStopAgent
			// stops the service.
			doStopAgent();
		} else {
			mStatus = 1;
			// Arms the keep-alive alarm at the normal check interval while syncing, replacing any
			// retry-interval alarm.
			enableServiceCheck(true, false);

			if (mIsGettingDevID) {
				if (Log.sLevel <= 4) {
					Log.i(TAG,
							"syncAgentData() - waiting get/query device response, then return");
				}
			} else {
				Context context = getBaseContext();
				String id = mAgentCfg.getDeviceID();

				if (!Util.isValidDeviceID(id)) {
					if (!mHasQueryDevID) {
						if (Log.sLevel <= 3) {
							Log.d(TAG,
									"syncAgentData() - query dev id from other push agent! id="
											+ id);
						}
						// ask the other push agents for the device id first
						Intent intent = new Intent(
								"com.yahoo.snp.android.QUERY_DEVICEID_REQ");
						intent.addCategory("com.yahoo.snp.android.SUBSCRIBE_SERVICE");
						// Ordered broadcast limited to holders of the agent permission, with
						// OrderReturnReceiver as the final receiver.
						sendOrderedBroadcast(
								intent,
								"com.yahoo.snp.android.permission.ACCESS_PUSHAGENT",
								new OrderReturnReceiver(),
								null, 0, null, null);

						mHasQueryDevID = true;

						mIsGettingDevID = true;
					} else {
						if (!NetworkHelper.networkAvailable(context, false)) {
							if (Log.sLevel <= 6) {
								Log.e(TAG,
										"syncAgentData() - return since network not available!");
							}
						} else {
							RegisterHandler reg = new RegisterHandler(
									context, mHandler);
							// The flag is set only if the request actually started; if not, status
							// stays 1 until a connectivity change or CHECK_ALIVE calls this again.
							if (reg.getDeviceID(this)) {
								mIsGettingDevID = true;
							}
						}
					}
				} else {
					if (Log.sLevel <= 4) {
						Log.i(TAG, "syncAgentData() - device id = " + id);
					}

					// On a first run the peer sync is sent once; its SYNC_AGENT_COMPLETE calls
					// back into this method, and because mIsSyncAgent is then true the else branch
					// clears it and updates the config.
					if (mAgentCfg.getIsFirstRun() && !mIsSyncAgent) {
						mIsSyncAgent = true;
						Intent intent = new Intent(
								"com.yahoo.snp.android.SYNC_AGENT_REQ");
						intent.addCategory("com.yahoo.snp.android.SUBSCRIBE_SERVICE");
						sendOrderedBroadcast(
								intent,
								"com.yahoo.snp.android.permission.ACCESS_PUSHAGENT",
								new OrderReturnReceiver(),
								null, 0, null, null);
					} else {
						mIsSyncAgent = false;
						updateConfig();
					}
				}
			}
		}
	}

	private void initAgentConfig(Context context) {
		SNPConfig conf = new SNPConfig(context);
		mAgentCfg = conf.getConfig(-1);
	}

	/**
	 * Compares whole minutes since the config was stored, truncated, against the valid period; for
	 * example, stored 90.9 minutes ago gives 90, which is valid for a period of 120, while 120
	 * elapsed minutes is already invalid.
	 */
	private boolean checkCfgValid(Context context) {
		long currTime = System.currentTimeMillis();
		long pastTime = (currTime - mAgentCfg.getCfgTimestamp()) / 60000L;

		if (Log.sLevel <= 3) {
			Log.d(TAG, "checkCfgValid() : currTime = " + currTime / 60000L
					+ "min., pastTime = " + pastTime + "min., validPeriod = "
					+ mAgentCfg.getCfgValidPeriod() + "min.");
		}

		return (pastTime < mAgentCfg.getCfgValidPeriod());
	}

	/**
	 * Starts the handler if the stored config is still valid, otherwise
	 * fetches a new config from the server.
	 */
	private void updateConfig() {

		// A stop was requested during the config fetch (status 4), so the service is marked
		// stopped and stops once no app is recorded as running.
		if (mStatus == 4) {
			if (Log.sLevel <= 3) {
				Log.d(TAG, "updateConfig() : stop service ...");
			}
			mStatus = 7;
			stopAgentService(null);
		} else {
			Context context = getBaseContext();
			if (checkCfgValid(context)) {
				if (Log.sLevel <= 3) {
					Log.d(TAG, "updateConfig() : config is still valid");
				}

				// The first-run flag is cleared and persisted only once a valid config is reached.
				if (mAgentCfg.getIsFirstRun()) {
					SNPConfig conf = new SNPConfig(context);
					mAgentCfg.setIsFirstRun(false);
					conf.setConfig(mAgentCfg);
				}

				startHandler();
			} else {

				mStatus = 3;

				ConfigHandler handler = new ConfigHandler(context, mHandler);

				// If the request cannot be started, the callback runs synchronously with null, so
				// the normal failure and retry path applies.
				if (!handler.getConfig(false, this)) {
					if (Log.sLevel <= 3) {
						Log.d(TAG,
								"updateConfig() : getConfig() failed, invoke callback directly!");
					}
					onGetConfigComplete(null);
				}
			}
		}
	}

	/**
	 * Fires when the stored config expires, but never sooner than 5 minutes; for example, a config
	 * stored 58 of 60 minutes ago gives 120000 ms, which is raised to 300000 ms, and an expired
	 * config gets the same floor.
	 */
	private void startConfigTimer() {
		long trigTime = mAgentCfg.getCfgTimestamp() + mAgentCfg.getCfgValidPeriod()
				* 60000L;
		long interval = trigTime - System.currentTimeMillis();

		mConfigTimer.resetAlarm((interval >= 300000L) ? interval : 300000L);
	}

	private void startHandler() {
		if (Log.sLevel <= 4) {
			Log.i(TAG, "startHandler()... mStatus = " + mStatus);
		}

		// Status must be 5 before checkAppTokenReq, which does nothing in any other status.
		mStatus = 5;
		startConfigTimer();

		checkAppTokenReq();

		mNotifHandler.startHandler(mAgentCfg);
	}

	private void checkAppTokenReq() {
		if (Log.sLevel <= 4) {
			Log.i(TAG, "checkAppTokenReq() - status = " + mStatus);
		}

		if (mStatus == 5) {

			// The queue is dropped when onSubscribeComplete gets a null response; it is rebuilt
			// here before the next transaction.
			if (mSubCmdQueue == null) {
				mSubCmdQueue = new CmdQueue(getBaseContext());
				mSubscribeHandler.setCmdQueue(mSubCmdQueue, this);
			}

			if (!NetworkHelper.networkAvailable(getBaseContext(), false)) {
				if (Log.sLevel <= 6) {
					Log.e(TAG,
							"checkAppTokenReq() - return since network not available!");
				}
			} else {
				if (!mIsGettingAppToken) {
					mIsGettingAppToken = mSubscribeHandler
							.startNextTransaction();
				}
			}
		}
	}

	/**
	 * At status 1 a stalled sync is retried; at status 5 the notification handler is restarted
	 * with the current config; other statuses ignore the change.
	 */
	private void onConnectivityChange() {
		if (Log.sLevel <= 4) {
			Log.i(TAG, "onConnectivityChange() - mStatus : " + mStatus);
		}

		if ((mStatus == 1)) {
			syncAgentData();
		} else if (mStatus == 5) {
			mNotifHandler.restartHandler(mAgentCfg);
		}
	}

	private void onNegotiationComplete(Intent intent) {
		boolean isWorker = intent.getBooleanExtra(
				"isWorker", false);

		if (Log.sLevel <= 4) {
			Log.i(TAG, "onNegotiationComplete() - mStatus : " + mStatus
					+ ", isWorker :" + isWorker);
		}

		mIsNegotiation = false;

		// The election-over broadcast goes explicitly to PushAgentReceiver before this agent
		// either starts as the worker or stops.
		Intent electOver = new Intent(this, PushAgentReceiver.class);
		electOver.setAction("com.yahoo.snp.android.ROOT_ELECTION_OVER");
		getBaseContext().sendBroadcast(electOver,
				"com.yahoo.snp.android.permission.ACCESS_PUSHAGENT");

		if (isWorker) {
			startAgentService();
			checkStateQueryReceiver();
		} else {
			doStopAgent();
		}
	}

	private void checkServiceAlive() {
		if (Log.sLevel <= 4) {
			Log.i(TAG, "checkServiceAlive() - mStatus : " + mStatus);
		}
		Context context = getBaseContext();

		// The keep-alive alarm is kept only while the agent is running and this app is the worker;
		// otherwise it is cancelled.
		if (Util.isAgentRunning(context) && Util.isWorker(context)) {
			// resume the check alive alarm if it was unregistered.
			enableServiceCheck(true, false);
			checkStateQueryReceiver();

			// Status 0 is where exhausted retries leave the service, so this alarm is what
			// restarts it from there.
			if (mStatus == 0) {
				startAgentService();
			}
		} else {
			enableServiceCheck(false, false);
		}
	}

	private void onConfigInvalid() {
		if (Log.sLevel <= 3) {
			Log.d(TAG, "onConfigInvalid() : mStatus = " + mStatus);
		}
		// A timer expiry is acted on only while running (status 5); updateConfig then refetches
		// because the config is no longer valid.
		if (mStatus == 5) {
			updateConfig();
		}
	}

	private boolean getSyncRunningState() {
		AgentStateRecorder stateRecorder = new AgentStateRecorder(
				getBaseContext());

		if (mStopReqCache.size() > 0) {
			stateRecorder.removeRecord(mStopReqCache);
			mStopReqCache.clear();
		}

		return (stateRecorder.getCount() > 0);
	}

	/**
	 * While a peer sync is running, the stopping app's ID is cached; the actual stop waits until
	 * AgentStateRecorder counts no running apps.
	 */
	private void stopAgentService(Intent intent) {
		if (Log.sLevel <= 4) {
			Log.i(TAG, "stopService() - mStaus = " + mStatus
					+ ", IsGettingAppToken = " + mIsGettingAppToken);
		}

		if (mIsSyncAgent && intent != null) {
			String appID = intent
					.getStringExtra("appID");

			if (appID != null) {
				mStopReqCache.add(appID);
			}
		}

		AgentStateRecorder stateRecorder = new AgentStateRecorder(
				getBaseContext());
		int runNum = stateRecorder.getCount();
		if (runNum > 0) {
			if (Log.sLevel <= 4) {
				Log.i(TAG,
						"stopService() - there still running instance : "
								+ runNum);
			}
		} else {
			doStopAgent();
		}
	}

	/**
	 * Moves a busy service into the matching "stop pending" status, or stops
	 * the service right away when nothing is in progress.
	 */
	private void doStopAgent() {
		// Statuses 1, 3 and a token-pending 5 only mark the stop as pending; the code that
		// finishes that work calls this method again.
		if (mStatus == 1) {
			mStatus = 2;
			if (Log.sLevel <= 3) {
				Log.d(TAG, "doStopAgent() mStatus:" + mStatus);
			}
		} else if (mStatus == 3) {
			mStatus = 4;
			if (Log.sLevel <= 3) {
				Log.d(TAG, "doStopAgent() mStatus:" + mStatus);
			}
		} else if (mStatus == 5 && mIsGettingAppToken) {
			mStatus = 6;
			if (Log.sLevel <= 3) {
				Log.d(TAG, "doStopAgent() mStatus:" + mStatus);
			}
		} else {
			// From 5, 2 or 6 the notification handler is stopped before stopSelf, and status 7
			// makes onDestroy cancel the keep-alive alarm instead of re-arming it.
			if (mStatus == 5
					|| mStatus == 2
					|| mStatus == 6) {
				mNotifHandler.stopHandler();
				mStatus = 7;
				stopSelf();
			} else if (mStatus == 7
					|| mStatus == 0) {
				stopSelf();
			}

			if (Log.sLevel <= 3) {
				Log.d(TAG, "doStopAgent() mStatus:" + mStatus);
			}

			mConfigTimer.stopAlarm();
		}
	}

	/**
	 * The existing alarm is cancelled first because an equal service PendingIntent with request
	 * code 0 matches the one already scheduled, so at most one repeating check exists.
	 */
	private void enableServiceCheck(boolean enable, boolean isRetry) {
		Context context = getBaseContext();

		Intent intent = new Intent(context, PushAgentService.class);
		intent.setAction("com.yahoo.snp.android.CHECK_ALIVE");

		PendingIntent pendingIntent = PendingIntent.getService(
				context, 0, intent, 0);
		mAlarmManager.cancel(pendingIntent);

		if (enable) {
			long delay;
			if (isRetry) {
				delay = mAgentCfg.getServiceRetryInterval();
			} else {
				delay = mAgentCfg.getServiceCheckInterval();
			}

			// Wakeup alarm, first fired one interval from now and then repeating at that interval;
			// isRetry picks the retry interval over the regular check interval.
			mAlarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + delay, delay, pendingIntent);
		}
	}

	/**
	 * Overwrites the app's previous entry with the current time; notifications without an app ID
	 * are not recorded.
	 */
	private void onRecevieNotif(Intent intent) {
		String appID = intent
				.getStringExtra("appID");
		if (appID != null) {
			Date date = new Date();
			mNotifKeyValue.put(appID, date.toGMTString());
		}
	}

	/**
	 * can call this callback immediately or call in async way, NO SYNC WAIT!
	 */
	@Override
	public boolean onGetConfigComplete(String cfgStr) {
		if (Log.sLevel <= 3) {
			Log.d(TAG, "onGetConfigComplete() ...");
		}

		Context context = getBaseContext();

		Intent intent = new Intent(context, PushAgentService.class);
		intent.setAction("com.yahoo.snp.android.GET_CONFIG_COMPLETE");

		if (cfgStr != null && cfgStr.length() > 0) {
			SNPConfig conf = new SNPConfig(context);

			Config cfg = new Config(cfgStr);
			cfg.setCfgTimestamp(System.currentTimeMillis());
			conf.setConfig(cfg);

			initAgentConfig(context);

			mNotifHandler.stopHandler();
			context.startService(intent);
			resetRetryCounter();
		} else {
			// With a maximum of 3, counters 0 to 2 schedule retries; at 3 the final outcome runs
			// and the counter becomes 4; later failures only reset status to 0.
			int maximumRetryCountForGetConfig = mAgentCfg.getGetCfgRetryCount();
			// there is a limit for retry counter.
			if (mCurrentRetryCounter < maximumRetryCountForGetConfig) {
				long retryInterval = RetryUtil.calculateRetryInterval(
						mCurrentRetryCounter,
						mAgentCfg.getGetCfgRetryInterval());

				PendingIntent pendingIntent = PendingIntent
						.getService(context, 0, intent, 0);

				// The retry alarm delivers GET_CONFIG_COMPLETE, which runs updateConfig; that
				// fetches again while the config is still invalid.
				mAlarmManager.set(AlarmManager.RTC, System
						.currentTimeMillis()
						+ retryInterval, pendingIntent);

				if (Log.sLevel <= 6) {
					Log.e(TAG, "onGetConfigComplete() - failed to get config,"
							+ " delay :" + retryInterval
							+ " ms to retry, couter : " + mCurrentRetryCounter);
				}
				incrementRetryCounter();
			} else if (mCurrentRetryCounter == maximumRetryCountForGetConfig) {
				if (mAgentCfg.getIsFirstRun()) {
					if (Log.sLevel <= 3) {
						Log.d(TAG,
								"checkCfgValid() : invalid for finish retry on first launch. retry count = "
										+ maximumRetryCountForGetConfig);
					}
					if (Log.sLevel <= 6) {
						Log.e(TAG,
								"onGetConfigComplete() - failed to get config,"
										+ " will send broadcast, "
										+ "stop retry and wait for CHECK_ALIVE.");
					}

					Intent evtIntent = new Intent(
							"com.yahoo.snp.android.EVENT.IND");
					evtIntent.putExtra("eventType",
							"errorEvent");
					evtIntent.putExtra("result",
							-5);
					context.sendBroadcast(evtIntent,
							"com.yahoo.snp.android.permission.ACCESS_PUSHAGENT");
					// set status to init to enable another launch of push agent
					// service.
					mStatus = 0;
				} else {
					if (Log.sLevel <= 3) {
						Log.d(TAG,
								"checkCfgValid() : valid for finish retry on relaunch. retry count = "
										+ maximumRetryCountForGetConfig);
					}
					// On a relaunch, the stale stored config is used and the handler starts
					// anyway.
					startHandler();
				}

				incrementRetryCounter();
			} else {
				mStatus = 0;
				if (Log.sLevel <= 6) {
					Log.e(TAG, "onGetConfigComplete() - failed to get config, "
							+ "already exceed maximum retry times, "
							+ "will wait for CHECK_ALIVE.");
				}
			}
		}

		return false;
	}

	/** callback for getting device ID. NO SYN WAIT!! */
	@Override
	public boolean onGetDeviceIDComplete(Intent devID) {
		if (Log.sLevel <= 4) {
			Log.i(TAG, "OnGetDeviceIDComplete() ...");
		}

		mIsGettingDevID = false;
		if (mIsNegotiation) {
			if (Log.sLevel <= 3) {
				Log.d(TAG,
						"OnGetDeviceIDComplete() - just return since it's in negotiation status!");
			}
			return true;
		}

		Context context = getBaseContext();
		Intent intent = new Intent(context, PushAgentService.class);
		intent.setAction("com.yahoo.snp.android.GET_DEV_ID_COMPLETE");

		if (devID != null
				&& devID.getIntExtra("result", -1) == 0) {
			SNPConfig conf = new SNPConfig(context);

			mAgentCfg.setDeviceID(devID.getStringExtra("devID"));
			conf.setConfig(mAgentCfg);
			resetRetryCounter();
			// The completion action re-enters syncAgentData, which now sees a valid ID and moves
			// on to sync or config.
			context.startService(intent);

			// tell the notification service to reset since the device id
			// was newly obtained
			Intent resetIntent = new Intent(
					"com.yahoo.snp.android.RESET");
			resetIntent.addCategory("com.yahoo.snp.android.NOTIFICATION_SERVICE");
			context.sendBroadcast(resetIntent, "com.yahoo.snp.android.permission.ACCESS_PUSHAGENT");
			if (Log.sLevel <= 4) {
				Log.i(TAG,
						"onGetDeviceIDComplete() - get a new device id, broadcast NOTIF_RESET intent!");
			}
			return false;
		} else {
			// With a stop pending (status 2), the completion is delivered at once so syncAgentData
			// can finish the stop without retrying.
			if (mStatus == 2) {
				context.startService(intent);
				return true;
			}

			int maximumRetryCountForGetDeviceId = mAgentCfg
					.getGetDeviceIDRetryCount();
			// there is a limit for retry counter.
			if (mCurrentRetryCounter < maximumRetryCountForGetDeviceId) {

				PendingIntent pendingIntent = PendingIntent.getService(context,
						0, intent, 0);

				long retryInterval = RetryUtil.calculateRetryInterval(
						mCurrentRetryCounter,
						mAgentCfg.getGetDeviceIDRetryInterval());

				mAlarmManager.set(AlarmManager.RTC, System
						.currentTimeMillis()
						+ retryInterval, pendingIntent);

				if (Log.sLevel <= 6) {
					Log.e(TAG, "onGetDeviceIDComplete() - failed to get id,"
							+ " delay :" + retryInterval
							+ "ms to retry, couter : " + mCurrentRetryCounter);
				}
				incrementRetryCounter();
			} else if (mCurrentRetryCounter == maximumRetryCountForGetDeviceId) {
				mStatus = 0;

				Intent evtIntent = new Intent(
						"com.yahoo.snp.android.EVENT.IND");
				evtIntent.putExtra("eventType",
						"errorEvent");
				evtIntent.putExtra("result",
						-2);
				context.sendBroadcast(evtIntent,
						"com.yahoo.snp.android.permission.ACCESS_PUSHAGENT");

				if (Log.sLevel <= 6) {
					Log.e(TAG,
							"onGetDeviceIDComplete() - failed to get id, "
									+ "will send broadcast, stop retry and "
									+ "wait for CHECK_ALIVE.");
				}
				incrementRetryCounter();
			} else {
				mStatus = 0;
				if (Log.sLevel <= 6) {
					Log.e(TAG, "onGetDeviceIDComplete() - failed to get id, "
							+ "already exceed maximum retry times, "
							+ "will wait for CHECK_ALIVE.");
				}
			}
		}
		return true;
	}

	/**
	 * Every counter change is written through RetryUtil so that onCreate can restore it.
	 */
	private void resetRetryCounter() {
		mCurrentRetryCounter = 0;
		RetryUtil.setCurrentRetryCount(getBaseContext(),
				mCurrentRetryCounter);
	}

	private void incrementRetryCounter() {
		mCurrentRetryCounter++;
		RetryUtil.setCurrentRetryCount(getBaseContext(),
				mCurrentRetryCounter);
	}

	/**
	 * call back for onSubscribeComplete
	 */
	@Override
	public boolean onSubscribeComplete(Intent subRsp) {
		if (Log.sLevel <= 4) {
			Log.i(TAG, "onSubscribeComplete() - intent = " + subRsp);
		}

		mIsGettingAppToken = false;
		Context context = getBaseContext();
		Intent intent = new Intent(context, PushAgentService.class);

		if (mStatus == 6) {
			// A stop was waiting on this token request (status 6); with mIsGettingAppToken now
			// cleared, doStopAgent stops the service.
			doStopAgent();
		} else {
			boolean reqDone = true;
			if (subRsp != null) {
				intent.setAction("com.yahoo.snp.android.CHECK_GET_APPTOKEN_IND");

				int err = subRsp.getIntExtra("result", -1);
				final String appID = subRsp
						.getStringExtra("appID");

				if (-1 == err) {
					if (mSubCmdQueue != null) {
						final int reqID = subRsp.getIntExtra(
								"reqID", -1);

						if (Log.sLevel <= 3) {
							Log.d(TAG, "onSubscribeComplete() - appID=" + appID
									+ " reqID=" + reqID);
						}

						if (appID != null && reqID > 0) {
							final int tryCount =
								mSubCmdQueue.getTryCount(reqID, appID);
							if (Log.sLevel <= 3) {
								Log.d(TAG, "onSubscribeComplete() - tryCount= "
										+ tryCount);
							}

							// Result -1 with a valid appID and reqID is retried after 5 seconds,
							// for example while the queue's try count is 0 to 4; after that the
							// command is dropped.
							if (tryCount < 5) {
								// retry the app token request later
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										if (Log.sLevel <= 3) {
											Log.d(TAG,
													"onSubscribeComplete()"
															+ " - tryCount= "
															+ tryCount);
										}
										checkAppTokenReq();
									}

								},
								5000L);
								reqDone = false;
							}
						}
					}
				}

				if (0 == err && appID != null) {
					String token = subRsp
							.getStringExtra("appToken");
					if (token != null) {
						mTokenKeyValue.put(appID, token);
					}
				}

				if (reqDone) {
					if (mSubscribeHandler != null) {
						mSubscribeHandler.removeCurrentCmd();
					}
					// Removes the finished command and sends CHECK_GET_APPTOKEN_IND to this
					// service so checkAppTokenReq starts the next queued transaction.
					context.startService(intent);
				}
			} else {
				// A null response drops the queue; checkAppTokenReq creates a new one on its next
				// call.
				mSubCmdQueue = null;
			}

			if (!reqDone) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns true in both branches; a second request during a negotiation is only logged.
	 */
	private boolean sendIntentRootElect() {
		boolean ret = false;

		if (mIsNegotiation) {
			ret = true;
			if (Log.sLevel <= 4) {
				Log.i(TAG,
						"sendIntentRootElect(), has already in negotiation!");
			}
		} else {
			mIsNegotiation = true;
			Context context = getBaseContext();
			Intent sendit = new Intent("com.yahoo.snp.android.ROOT_ELECTION");

			// bundle the application info of the sender
			AppInfo appinfo = Util.getAppInfo(context);
			String str = appinfo.serialize();
			sendit.putExtra("sender", str);

			// The serialized sender info is both an extra and the initial result data, with -1 as
			// the initial result code.
			context.sendOrderedBroadcast(sendit,
					"com.yahoo.snp.android.permission.ACCESS_PUSHAGENT",
					new OrderReturnReceiver(),
					null, -1, str, null);

			if (Log.sLevel <= 3) {
				Log.d(TAG, "sendIntentRootElect() - start worker elect");
			}

			ret = true;
		}

		return ret;
	}

	/**
	 * Registers once, on the application context, permission-protected; later calls only log.
	 */
	private void checkStateQueryReceiver() {
		Context context = getBaseContext().getApplicationContext();
		if (mStateQueryReceiver == null) {
			mStateQueryReceiver = new StateQueryReceiver();
			IntentFilter filter = new IntentFilter(
					"com.yahoo.snp.android.STATE_QUERY_REQ");
			context.registerReceiver(mStateQueryReceiver,
					filter, "com.yahoo.snp.android.permission.ACCESS_PUSHAGENT", null);

			if (Log.sLevel <= 4) {
				Log.i(TAG,
						"checkStateQueryReceiver() : register state query receiver...");
			}
		}

		if (Log.sLevel <= 4) {
			Log.i(TAG,
					"checkStateQueryReceiver() : has register state query receiver!");
		}
	}

	/**
	 * Maps internal status to a public state: 1 to 1, 5 to 2, 2 and 6 to 3, and 0, 3, 4 and 7 to
	 * 0.
	 */
	private int getState() {
		int state = 0;

		if (mStatus != 0) {
			if (mStatus == 1) {
				state = 1;
			} else if (mStatus == 5) {
				state = 2;
			} else if ((mStatus == 6)
					|| (mStatus == 2)) {
				state = 3;
			}
		}
		return state;
	}

	@Override
	public void onNotificationInd(Intent intent) {
		Context context = getBaseContext();
		Intent notif = new Intent(context, PushAgentService.class);
		notif.setAction("com.yahoo.snp.android.RECEIVE_NOTIF");
		// The package set on the notification intent is used as the app ID, and the record is
		// routed through startService so it runs via handleCmd.
		notif.putExtra("appID",
				intent.getPackage());
		context.startService(notif);
	}

	/*******************************************************************************
	 * state query receiver
	 ******************************************************************************/

	private class StateQueryReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if ((intent != null) && Util.isWorker(context)) {
				if (!Util.isWorker(context)) {
					if (Log.sLevel <= 4) {
						Log.i(TAG,
								"StateQueryReceiver:no woker found in agent DB");
					}
				} else {
					String action = intent.getAction();
					if (action.equals("com.yahoo.snp.android.STATE_QUERY_REQ")) {

						// Fills the ordered broadcast's result extras; running apps are each
						// followed by ';', so apps a and b give "a;b;".
						Bundle extra = new Bundle();

						extra.putInt("version",
								26);
						extra.putString("worker",
								context.getPackageName());
						extra.putInt("state",
								getState());
						extra.putBoolean("isNegotiating", mIsNegotiation);
						extra.putString("deviceID",
								mAgentCfg.getDeviceID());

						AgentStateRecorder stateRecorder = new AgentStateRecorder(
								context);
						List<String> appList = stateRecorder.getRunningApp();
						StringBuilder builder = new StringBuilder();
						for (String app : appList) {
							builder.append(app).append(';');
						}
						extra.putString(
								"runningApp",
								builder.toString());
						extra.putInt("port",
								mAgentCfg.getNotifSvrPort());

						extra.putString("appToken",
								mTokenKeyValue.toJSONString());
						extra.putString("lastNotif",
								mNotifKeyValue.toJSONString());
						setResultExtras(extra);

						if (Log.sLevel <= 4) {
							Log.i(TAG, "StateQueryReceiver.onReceiver() ...");
						}
					}
				}
			} else {
				if (Log.sLevel <= 4) {
					Log.i(TAG, "StateQueryReceiver:intent == " + intent);
				}
			}
		}

	}

	private class ConfigTimerCB implements SNPAlarm.SNPAlarmCallback {

		/**
		 * When the config timer fires while running (status 5), CONFIG_INVLIAD is sent to this
		 * service, which leads to onConfigInvalid and a config refetch.
		 */
		@Override
		public void onAlarm() {
			if (Log.sLevel <= 3) {
				Log.d(TAG, "ConfigTimerCB.onAlarm() : mStatus = " + mStatus);
			}
			if (mStatus == 5) {
				Context context = getBaseContext();
				Intent intent = new Intent(context, PushAgentService.class);
				intent.setAction("com.yahoo.snp.android.CONFIG_INVLIAD");
				context.startService(intent);
			}
		}

	}

}
