/*
 * Keeps, per subscription, the listeners that want push notifications, and delivers each incoming
 * notification to them on their chosen threads. Registration and removal edit a map from
 * subscription to callback entries, where the null key holds listeners that receive every
 * notification. When a notification arrives, the topic and yid in its JSON meta block select the
 * matching entries, while smart notifications go to a separate manager instead. The caller hands
 * in a wake lock id, and that lock is released after the last posted callback runs, or at once
 * when nothing is posted. Subclasses decide how the raw bundle becomes a message string, a JSON
 * payload and an info object.
 */
package com.yahoo.platform.mobile.crt.service.push;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.yahoo.platform.mobile.messaging.smart.YSmartNotificationManager;
import com.yahoo.platform.mobile.push.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

abstract class PubImplBase {
    /**
     * Keys are subscriptions, or null for listeners not tied to one; a key is removed once its
     * list empties, so no key maps to an empty list.
     */
    private HashMap<RTIPush.Subscription, ArrayList<INotifyListenerCallbackInfo>> mSubscriptionListenerMap = new HashMap<RTIPush.Subscription, ArrayList<INotifyListenerCallbackInfo>>();
    protected Context mContext;

    PubImplBase(Context context) {
        this.mContext = context;
    }

    /**
     * Pairs a listener with the looper its callbacks run on; a null looper means the main looper,
     * resolved at delivery time.
     */
    static class INotifyListenerCallbackInfo {
        final RTIPush.INotifyListener listener;
        final Looper looper;

        public INotifyListenerCallbackInfo(RTIPush.INotifyListener listener, Looper looper) {
            this.listener = listener;
            this.looper = looper;
        }
    }

    /**
     * Matches by reference on both fields, so the same listener with two different loopers counts
     * as two entries.
     */
    private static boolean listContainsCallbackInfo(ArrayList<INotifyListenerCallbackInfo> pCallbackInfoList, INotifyListenerCallbackInfo pCallbackInfo) {
        boolean result = false;
        for (INotifyListenerCallbackInfo callbackinfo : pCallbackInfoList) {
            if (callbackinfo.listener == pCallbackInfo.listener && callbackinfo.looper == pCallbackInfo.looper) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Register callback information into mSubscriptionListenerMap
     * 
     * @param subscription
     * @param listener callback
     * @param looper
     * 
     * @return true: successfully register, false: already registered.
     */
    private boolean registerListenerBySubscription(RTIPush.Subscription subscription, RTIPush.INotifyListener listener, Looper looper) {
        boolean hasRegistered = false;
        ArrayList<INotifyListenerCallbackInfo> callbackInfoList = mSubscriptionListenerMap.get(subscription);
        if (callbackInfoList == null) {
            callbackInfoList = new ArrayList<INotifyListenerCallbackInfo>();
            mSubscriptionListenerMap.put(subscription, callbackInfoList);
        }

        // Example: registering listener L with looper A twice returns true, then false;
        // registering L with looper B afterwards returns true and adds a second entry.
        INotifyListenerCallbackInfo callback = new INotifyListenerCallbackInfo(listener, looper);
        if (!listContainsCallbackInfo(callbackInfoList, callback)) {
            callbackInfoList.add(callback);
            hasRegistered = true;

            if (Log.sLevel <= 4) {
                Log.i("PubImplBase", "register callback for Subscription " + subscription);
            }
        } else {
            if (Log.sLevel <= 4) {
                Log.i("PubImplBase", "do not register callback that is already registered for Subscription " + subscription);
            }
        }
        return hasRegistered;
    }

    /**
     * Unregister callback information from mSubscriptionListenerMap
     * 
     * @param subscription
     * @param listener callback
     * 
     * @return number of removed callbacks.
     */
    private int unregisterListenerBySubscription(RTIPush.Subscription subscription, RTIPush.INotifyListener listener) {
        ArrayList<INotifyListenerCallbackInfo> callbackInfoList = mSubscriptionListenerMap.get(subscription);
        int count = 0;
        if (callbackInfoList != null) {
            Iterator<INotifyListenerCallbackInfo> listIterator = callbackInfoList.iterator();
            while (listIterator.hasNext()) {
                INotifyListenerCallbackInfo callback = listIterator.next();
                // Removal ignores the looper, so every entry for this listener goes; with L
                // registered on loopers A and B, the count is 2.
                if (callback.listener == listener) {
                    listIterator.remove();
                    count++;
                }
            }

            // Dropping the emptied list keeps the map from holding a key with no callbacks.
            if (callbackInfoList.isEmpty()) {
                mSubscriptionListenerMap.remove(subscription);
            }
        }
        return count;
    }

    public boolean watchNotificationsBySubscription(RTIPush.Subscription subscription, RTIPush.INotifyListener listener, Looper looper) {
        return registerListenerBySubscription(subscription, listener, looper);
    }

    public int stopWatchNotificationsBySubscription(RTIPush.Subscription subscription, RTIPush.INotifyListener listener) {
        int count = unregisterListenerBySubscription(subscription, listener);
        if (Log.sLevel <= 3) {
            Log.d("PubImplBase", "stopWatchNotifications, number of listener is " + count);
        }
        return count;
    }

    /**
     * Invoke registered callbacks.
     * 
     * @param listOfCallbackInfo
     * @param topic
     * @param notificationMessage
     * @param notificationInfo
     * @param wakeLockId
     */
    private void invokeNotifCallback(final ArrayList<INotifyListenerCallbackInfo> listOfCallbackInfo, 
            final String topic, 
            final String notificationMessage, 
            final JSONObject notificationInfo,
            final int wakeLockId) {
        
        // Each callback is posted to its own handler, so delivery happens asynchronously on the
        // target thread and this method returns before any listener runs.
        for (int i = 0; i < listOfCallbackInfo.size(); ++i) {
            final INotifyListenerCallbackInfo callbackInfo = listOfCallbackInfo.get(i);
            final int finalIndex = i;

            if (callbackInfo.listener != null) {
                // Listeners are held strongly; callers must stop watching to avoid leaking them.

                Looper looper = callbackInfo.looper;
                // Resolved at delivery rather than at registration, so a null looper means the
                // context's main thread.
                if (looper == null) {
                    looper = mContext.getMainLooper();
                }

                Handler handler = new Handler(looper);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callbackInfo.listener.onNotify(topic, notificationMessage, notificationInfo);
                        
                        /**
                         * Release the wake lock after invoking the last callback in the list.
                         */
                        if (finalIndex == listOfCallbackInfo.size() - 1) {
                            if (Log.sLevel <= 3) {
                                Log.d("PubImplBase", "invokeNotifCallback(), will invoke releaseWakeLock()");
                            }
                            // The lock is released by the runnable for the last index; with three
                            // callbacks, the one at index 2 releases it after its own onNotify
                            // returns.
                            WakeLockHelper.releaseWakeLockIfHaveAcquired(wakeLockId);
                        }
                    }
                });
            }
        }
    }

    void onNotification(Bundle payload, int wakeLockId) {
        JSONObject payloadJSON = getJsonPayload(payload);
        
        if (Log.sLevel <= 3) {
            Log.d("PubImplBase", "onNotification(), payload JSON is " + payloadJSON);
        }

        // The arrival time is stored before any routing, so it is updated even for smart
        // notifications and for notifications with no listener.
        SdkSharedPreferences sdkPreference = SdkSharedPreferences.getInstance(mContext);
        sdkPreference.setLastNotificationTime(System.currentTimeMillis());

        // Set when the wake lock has been handed to posted callbacks; otherwise the lock is
        // released at the end of this method.
        boolean wakeLockReleased = false;
        // Smart notifications go to the manager and are not passed to registered listeners.
        if (YSmartNotificationManager.isSmartNotification(payloadJSON)) {
            YSmartNotificationManager smartNotificationManager = YSmartNotificationManager.getInstance(mContext);
            smartNotificationManager.manageSmartNotification(payloadJSON);
        } else {
            String notificationMessage = getNotificationMsg(payload);
            if (Log.sLevel <= 3) {
                Log.d("PubImplBase", "onNotification(), payload msg is " + notificationMessage);
            }
            
            String topic = getTopic(payloadJSON);
            String yid = getYid(payloadJSON);
            JSONObject notificationInfo = getNotificationInfo(payloadJSON);
            if (Log.sLevel <= 3) {
                Log.d("PubImplBase", "onNotification(), topic is " + topic + ", yid is " + yid + ", info is " + notificationInfo);
            }
            
            // Example: with one null-subscription listener and one listener matching the payload's
            // topic and yid, the list has two entries, and the second one releases the lock.
            ArrayList<INotifyListenerCallbackInfo> listOfCallbackInfo = getCallbackListToInvoke(topic, yid);
            if (listOfCallbackInfo.size() > 0) {
                if (Log.sLevel <= 3) {
                    Log.d("PubImplBase", "onNotification(), find " + listOfCallbackInfo.size() + " callbacks");
                }
                wakeLockReleased = true;
                invokeNotifCallback(listOfCallbackInfo, topic, notificationMessage, notificationInfo, wakeLockId);
            } 
        }
        
        if (!wakeLockReleased) {
            /**
             * No callback will release the wake lock (smart notification or no
             * registered callbacks), so release it immediately.
             */
            WakeLockHelper.releaseWakeLockIfHaveAcquired(wakeLockId);
            
            if (Log.sLevel <= 5) {
                Log.w("PubImplBase", "onNotification(), does not find any registered callbacks");
            }
        }
    }
    
    /**
     * Get the list of callback to invoke.
     * @param topic
     * @param yid
     * @return callbacks of the null subscription plus those of the first matching subscription
     */
    private ArrayList<INotifyListenerCallbackInfo> getCallbackListToInvoke(String topic, String yid) {
        // System listeners come first in the result, so when an application subscription matches,
        // its last callback is the one that releases the wake lock.
        ArrayList<INotifyListenerCallbackInfo> callbackList = new ArrayList<INotifyListenerCallbackInfo>();
        
        // get callback with System subscription
        if (mSubscriptionListenerMap.get(null) != null) {
            callbackList.addAll(mSubscriptionListenerMap.get(null));
        }
        
        // get callback with Application subscription
        if (topic != null || yid != null) {
            // A yid without a topic is matched against subscriptions whose topic is the empty
            // string. Example: yid "u1" with topic null matches a subscription with YID "u1" and
            // topic "", but not one whose topic is null.
            if (yid != null && topic == null) {
                topic = "";
            }
            // The loop stops at the first subscription whose yid and topic both equal the
            // payload's, so at most one application subscription contributes callbacks.
            for (RTIPush.Subscription subscription: mSubscriptionListenerMap.keySet()) {
                if (subscription != null && equals(subscription.getYID(), yid)) {
                    if (equals(subscription.getTopic(), topic)) {
                        if (mSubscriptionListenerMap.get(subscription) != null) {
                            callbackList.addAll(mSubscriptionListenerMap.get(subscription));
                        }
                        break;
                    }
                }
            }
        }
            
        return callbackList;
    }

    /**
     * Null-tolerant string equality: two nulls are equal, and a null never equals a non-null
     * string.
     */
    private static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    static String getMessageID(JSONObject payloadJSON) {
        return getMetaInfo(payloadJSON, "mid");
    }

    static String getTopic(JSONObject payloadJSON) {
        return getMetaInfo(payloadJSON, "topic");
    }

    static String getYid(JSONObject payloadJSON) {
        return getMetaInfo(payloadJSON, "yid");
    }

    /**
     * Reads payloadJSON.meta[metaKey]; a missing meta object or key throws inside the try and
     * yields null. Example: {"meta":{"topic":"news"}} gives "news" for topic and null for yid.
     */
    private static String getMetaInfo(JSONObject payloadJSON, String metaKey) {
        String metainfo = null;

        try {
            if (payloadJSON != null) {
                metainfo = payloadJSON.getJSONObject("meta").getString(metaKey);
            }
        } catch (JSONException e) {
            if (Log.sLevel <= 3) {
                Log.d("PubImplBase", "getMetaInfo(), JSONException " + e.getMessage());
                Log.e("PubImplBase", payloadJSON.toString());
            }
        }
        return metainfo;
    }

    /**
     * Hooks each subclass supplies: the message string handed to listeners, the JSON payload used
     * for routing, and the info object passed with each callback.
     */
    abstract String getNotificationMsg(Bundle payload);
    abstract JSONObject getNotificationInfo(JSONObject payloadJSON);
    abstract JSONObject getJsonPayload(Bundle payload);
}
