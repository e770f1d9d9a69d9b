/*
 * Manages the TCP channel's app token. The constructor loads any cached token. getAppToken starts
 * the agent controller and requests a token, and onGetAppToken stops the controller, caches a
 * token on success and then passes the result to the base class. resetAppToken drops both the
 * cached and the in-memory token.
 */
package com.yahoo.platform.mobile.crt.service.push;

import android.content.Context;
import android.os.Bundle;

import com.yahoo.platform.mobile.crt.service.push.RTPushConfig.MessagingServer;
import com.yahoo.platform.mobile.push.Log;
import com.yahoo.platform.mobile.push.NetworkHelper;
import com.yahoo.platform.mobile.push.YSNPAPI;

class SubImpl extends SubImplBase {
    private IAgentController mAgentController;

    SubImpl(Context context, MessagingServer unpSvr, IAgentController agentController) {
        super(context, unpSvr, PushImplBase.TCP_CHANNEL_TYPE);
        mAgentController = agentController;

        // Reuses a token saved by an earlier run; null when none is stored.
        mAppToken = mSdkSharedPreferences.getChannelId(PushImplBase.TCP_CHANNEL_TYPE);
    }

    public void resetAppToken() {
        if (mAppToken != null) {
            mSdkSharedPreferences.clearChannelId(PushImplBase.TCP_CHANNEL_TYPE);

            mAppToken = null;
        }
    }

    @Override
    protected void getAppToken() {
        super.getAppToken();

        mAgentController.start();
        int ret = YSNPAPI.getAppTopken(1, false, mContext);
        if (Log.sLevel <= 4) {
            Log.i("RTSubImpl", "start to get apptocken " + ret);
        }
    }

    @Override
    protected void onGetAppToken(Bundle extras) {
        // Stopped before the result is checked, so it stops on success and failure alike.
        mAgentController.stop();

        // A missing result key reads as -1, so a token is stored only when result is 0.
        int result = extras.getInt("result", -1);

        // 0 means the app token was obtained
        if (result == 0) {
            mAppToken = extras.getString("appToken");

            mSdkSharedPreferences.setChannelId(mAppToken, PushImplBase.TCP_CHANNEL_TYPE);
        }

        // The base handler runs after mAppToken has been updated.
        super.onGetAppToken(extras);
    }

    void onConnectionChange() {
        if (NetworkHelper.networkAvailable(mContext, false)) {
        }
    }
}
