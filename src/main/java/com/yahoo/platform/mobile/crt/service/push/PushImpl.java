/*
 * Runs the push service through a push agent. It configures the agent from the push config, and
 * builds subscription and notification handlers that share this object as their agent controller
 * and event listener. It also reacts to agent broadcasts. A reference count decides when the agent
 * is started and stopped, so starts must be balanced by stops of the same total count.
 * Notification events take a wake lock and hand its id to the notification handler, which releases
 * it after delivery.
 */
package com.yahoo.platform.mobile.crt.service.push;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.yahoo.platform.mobile.crt.dispatch.RTTask;
import com.yahoo.platform.mobile.push.Config;
import com.yahoo.platform.mobile.push.Log;
import com.yahoo.platform.mobile.push.YSNPAPI;

class PushImpl extends PushImplBase implements IAgentController, IAgentListener, RTIPush {

    /**
     * Indexed by the ordinal of the configured server, so the three entries follow the server
     * enum's declaration order; CONFIG_SERVER is indexed the same way.
     */
    private static final String[] REG_SERVER = { 
        "https://staging.devicereg.example:443/reg/device/", 
        "https://staging.devicereg.example:443/reg/device/",
        "https://devicereg.example:443/reg/device/"
    };

    private static final String[] CONFIG_SERVER = { 
        "https://staging.devicereg.example:443/config/", 
        "https://staging.devicereg.example:443/config/",
        "https://devicereg.example:443/config/"
    };

    private SubImpl mTCPSubImpl;
    private Config mConfig = new Config(0);
    /**
     * Number of active users of the push agent; the agent is started when this rises from zero,
     * and stopped after it returns to zero.
     */
    private int mAgentCounter;
    private final String ACTION_NOTIFICATION;

    PushImpl(Context context, RTPushConfig config) {
        super(context, config);
        
        mConfig.setRegURL(REG_SERVER[config.server.ordinal()]);
        mConfig.setCfgServer(CONFIG_SERVER[config.server.ordinal()]);
        mConfig.setIfSaveLog(config.ifSaveLog);
        mConfig.setLogLevel(config.logLevel.getLevel());

        // init Subscription implementation
        mTCPSubImpl = new SubImpl(context, config.server, this);

        mSubImpl = mTCPSubImpl;
        // init Notification implementation
        mPubImpl = new PubImpl(context, this);

        // The notification action includes the package name, so each app matches the notification
        // broadcasts addressed to its own package.
        ACTION_NOTIFICATION = "com.yahoo.snp.android.notif." + context.getPackageName();
        subscribeDefaultTopicAndSetPreDefinedAttributes();
    }

    @Override
    public void start() {
        if (mAgentCounter == 0) {
            YSNPAPI.startPushAgent(mContext, mConfig);
        }

        mAgentCounter++;

        if (Log.sLevel <= 3) {
            Log.d("RTPushImpl", "Agent.start() : " + mAgentCounter);
        }
    }

    @Override
    public void stop() {
        stop(1);
    }
    
    @Override
    public void stop(int count) {
        // A count at or above the current value clamps to zero instead of going negative. Example:
        // counter 3 with stop(1) leaves 2; counter 2 with stop(5) sets 0 and schedules the stop.
        if (mAgentCounter <= count) {
            mAgentCounter = 0;
            // The stop waits one second and re-checks the counter, so a start() within that window
            // keeps the agent running.
            asyncExecuteDelay(new RTTask(this) {
                @Override
                public void run() {
                    if (mAgentCounter == 0) {
                        YSNPAPI.stopPushAgent(mContext);
                    }
                }
            }, 1000L);
        } else {
            mAgentCounter -= count;
        }

        if (Log.sLevel <= 3) {
            Log.d("RTPushImpl", "Agent.stop() : " + mAgentCounter);
        }
    }

    @Override
    public void onEvent(final String action, final Bundle payload){
        if (ACTION_NOTIFICATION.equals(action)) {
            // Get lock here and release it when callback invocation is finished.
            final int wakeLockId = WakeLockHelper.acquireWakeLockIfHavePermission(mContext, "RTPushImpl");
            // The lock is taken on the calling thread before the task is queued, so the device
            // stays awake until PubImplBase releases it after delivery.
            asyncExecute(new RTTask(this) {
                @Override
                public void run() {
                    mPubImpl.onNotification(payload, wakeLockId);
                }
            });
        } else {
            asyncExecute(new RTTask(this) {
                @Override
                public void run() {
                    if ("com.yahoo.snp.android.EVENT.IND".equals(action)) {

                        if (Log.sLevel <= 4) {
                            Log.i("RTPushImpl", "PushAgent error : " + payload.getInt("result"));
                        }

                        // An agent error restarts the agent only while the counter is above zero.
                        if (mAgentCounter > 0) {
                            YSNPAPI.startPushAgent(mContext, mConfig);
                        }
                    } else if ("com.yahoo.snp.android.RESET".equals(action)) {
                        mTCPSubImpl.resetAppToken();
                    } else if ("com.yahoo.snp.android.GET_APP_TOKEN_RSP".equals(action)) {
                        mSubImpl.onGetAppToken(payload);
                    } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                        mTCPSubImpl.onConnectionChange();
                    }
                }
            });
        }
    }
}
