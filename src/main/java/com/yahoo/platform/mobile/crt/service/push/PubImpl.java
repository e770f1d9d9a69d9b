/*
 * Handles notifications whose "notification" extra holds a JSON string, and ties listener
 * registration to the push agent's lifetime. Each successful watch starts the agent once. Each
 * stop passes the number of removed callbacks to the controller, so its running count drops by the
 * same amount.
 */
package com.yahoo.platform.mobile.crt.service.push;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.yahoo.platform.mobile.push.Log;

import org.json.JSONException;
import org.json.JSONObject;

class PubImpl extends PubImplBase {

    private IAgentController mAgentController;

    PubImpl(Context context, IAgentController agentController) {
        super(context);
        this.mAgentController = agentController;
    }

    @Override
    public boolean watchNotificationsBySubscription(RTIPush.Subscription subscription, RTIPush.INotifyListener listener, Looper looper) {
        boolean listenerRegistered = super.watchNotificationsBySubscription(subscription, listener, looper);
        if (listenerRegistered) {
            mAgentController.start();
        }

        return listenerRegistered;
    }

    @Override
    public int stopWatchNotificationsBySubscription(RTIPush.Subscription subscription, RTIPush.INotifyListener listener) {
        // Stop is reached even when zero callbacks were removed.
        int numberOfListenersRemoved = super.stopWatchNotificationsBySubscription(subscription, listener);
        mAgentController.stop(numberOfListenersRemoved);
        return numberOfListenersRemoved;
    }

    @Override
    String getNotificationMsg(Bundle payload) {
        return payload.getString("notification");
    }

    @Override
    JSONObject getJsonPayload(Bundle payload) {
        // A missing or malformed notification string yields an empty object, so the later meta
        // lookups return null instead of throwing.
        String notificationMessage = payload.getString("notification");
        if (notificationMessage != null) {
            try {
                return new JSONObject(notificationMessage);
            } catch (JSONException e) {
                if (Log.sLevel <= 4) {
                    Log.i("PubImpl", "JSONException while getting JSON payload, " + e.getMessage());
                }
                return new JSONObject();
            }
        } else {
            return new JSONObject();
        }
    }

    @Override
    JSONObject getNotificationInfo(JSONObject payloadJSON) {
        JSONObject notificationInfo = new JSONObject();
        
        // With org.json, putting a null value removes the key, so a payload lacking a mid, topic
        // or yid produces info without that entry. Example: meta {"topic":"news"} gives
        // {"MSGSDK_META_TOPIC":"news"}.
        try {
            notificationInfo.put("MSGSDK_META_MID", getMessageID(payloadJSON));
            notificationInfo.put("MSGSDK_META_TOPIC", getTopic(payloadJSON));
            notificationInfo.put("MSGSDK_META_YID", getYid(payloadJSON));
        } catch (JSONException e) {
            // Ignored, return what was put so far.
        }

        return notificationInfo;
    }

}
