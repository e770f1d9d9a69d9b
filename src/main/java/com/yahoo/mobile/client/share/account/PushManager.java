/*
 * Passes subscribe and unsubscribe calls straight to the push service, and with enablePush
 * registers one listener for a subscription's notifications. On each notification the payload is
 * parsed and the account's pending notification is updated. Unless the payload is silent, a system
 * notification with No and Yes actions is posted. For every payload that parses, the service is
 * then started to acknowledge it. disablePush removes the same listener again.
 */
package com.yahoo.mobile.client.share.account;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.yahoo.mobile.client.share.account.model.AuthNotificationInfo;
import com.yahoo.mobile.client.share.account.util.UIUtils;
import com.yahoo.mobile.client.share.accountmanager.service.AccountKeyAuthService;
import com.yahoo.platform.mobile.crt.service.push.RTIPush;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account library's use of the push service: (un)subscribes an account's membership
 * notifications and, while enabled, turns each Account Key request into a pending notification of
 * the account and a system notification with Yes and No actions.
 * <p>
 * Built inside the AccountManager constructor, so it must not call AccountManager.getInstance
 * there.
 */
class PushManager {

    private static final String TAG = "PushManager";

    private final Context mContext;
    private final RTIPush mPush;
    /**
     * A single listener instance serves both enablePush and disablePush, so the stop call passes
     * the very object the watch call registered.
     */
    private final RTIPush.INotifyListener mNotifyListener = new RTIPush.INotifyListener() {
        @Override
        public void onNotify(String type, String topic, JSONObject payload) {
            handleAuthNotification(payload);
        }
    };

    PushManager(Context context, RTIPush push) {
        mContext = context.getApplicationContext();
        mPush = push;
    }

    void subscribe(RTIPush.UserSubscription subscription, RTIPush.ISubResult listener) {
        mPush.subscribe(subscription, listener);
    }

    void unsubscribe(RTIPush.UserSubscription subscription, RTIPush.ISubResult listener) {
        mPush.unsubscribe(subscription, listener);
    }

    /** Starts handling the notifications of the subscription */
    void enablePush(RTIPush.UserSubscription subscription) {
        mPush.watchNotificationsBySubscription(subscription, mNotifyListener);
    }

    /** Stops handling the notifications of the subscription */
    void disablePush(RTIPush.UserSubscription subscription) {
        mPush.stopWatchNotificationsBySubscription(subscription, mNotifyListener);
    }

    private void handleAuthNotification(JSONObject payload) {
        AuthNotificationInfo info;
        // A payload that fails to parse is logged and dropped: no pending notification, system
        // notification or acknowledgement follows for it.
        try {
            info = AuthNotificationInfo.fromJson(payload.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Not an account notification: " + e.getMessage());
            return;
        }
        // getInstance is called only here, when a notification arrives, and not in this class's
        // constructor. The cast below is needed because updatePendingNotification belongs to the
        // concrete Account class.
        AccountManager accountManager = AccountManager.getInstance(mContext);
        ((AccountManager.Account) accountManager.getAccountSynchronized(info.getYid()))
                .updatePendingNotification(info.toString());

        // A silent payload still updates the account and is acknowledged below, but shows the user
        // nothing.
        if (!info.isSilent()) {
            // The two actions use different intent actions and request codes (2 for No, 3 for
            // Yes), so they stay separate PendingIntents. FLAG_UPDATE_CURRENT makes a later
            // request overwrite the extras of an earlier one still pending.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                    .setSmallIcon(UIUtils.getNotificationIconResourceId(mContext))
                    .setContentTitle(info.getUsername())
                    .setContentText(info.getAlertMessage())
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(info.getAlertMessage()))
                    .setAutoCancel(true)
                    .addAction(0, mContext.getString(com.yahoo.mobile.client.android.libs.account.R.string.no),
                            answer(info, "com.yahoo.android.account.auth.no", 2))
                    .addAction(0, mContext.getString(com.yahoo.mobile.client.android.libs.account.R.string.yes),
                            answer(info, "com.yahoo.android.account.auth.yes", 3));
            // The id is the yid's hash under the shared account tag, so a newer request for the
            // same account replaces that account's earlier notification.
            UIUtils.showNotification(mContext, info.getYid().hashCode(),
                    accountManager.getAccountSynchronized(info.getYid()).getImageUri(), builder);
        }
        // Runs whether or not a notification was shown, passing the payload's ack path for this
        // yid.
        mContext.startService(AccountKeyAuthService.createIntentToAckNotification(mContext, info.getYid(),
                info.getAckPath(), false));
    }

    private PendingIntent answer(AuthNotificationInfo info, String action, int requestCode) {
        Intent intent = new Intent(mContext, AccountKeyAuthService.class);
        intent.setAction(action);
        // The extras carry the yid and the auth, yes and no paths, so the service can answer
        // without the original payload.
        intent.putExtra("yid", info.getYid());
        intent.putExtra("path", info.getAuthPath());
        intent.putExtra("yes", info.getYesPath());
        intent.putExtra("no", info.getNoPath());
        return PendingIntent.getService(mContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
