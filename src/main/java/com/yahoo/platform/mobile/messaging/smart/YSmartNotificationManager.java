/*
 * Receives push payloads, stores them, and moves each one through an application hook, a
 * notification factory and, for time-based ones, an alarm, until it is posted to the tray or
 * dropped. manageSmartNotification stores the payload and asks the hook whether to continue. A
 * forward result sends it to the factory, whose trigger info is persisted; a TIME trigger also
 * gets an RTC alarm. triggerSmartNotification loads stored IDs and asks the hook to post them; the
 * post callback may build a tray notification and then deletes the stored entry. Every step,
 * callbacks included, is queued with asyncExecute, so storage access runs on the manager's
 * dispatch rather than on the caller's thread.
 */
package com.yahoo.platform.mobile.messaging.smart;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.yahoo.platform.mobile.crt.RTObject;
import com.yahoo.platform.mobile.crt.dispatch.RTTask;
import com.yahoo.platform.mobile.push.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class YSmartNotificationManager extends RTObject {
    private static final String TAG = "YSmartNotificationManager";
    /**
     * Lazily created process-wide instance, guarded by the class lock in getInstance.
     */
    private static YSmartNotificationManager sYSmartNotificationManager;
    private Context mContext;
    private YIApplicationHook mApplicationHook;
    private YISmartNotificationFactory mSmartNotificationFactory;
    /**
     * Each callback object is created once and handed to the hook or factory on every call; each
     * re-queues its follow-up work through asyncExecute.
     */
    private final YIApplicationHook.IPreHandleNotificationResult mPreHandleNotificationResult;
    private final YIApplicationHook.IPostNotificationResult mPostNotificationResult;
    private final YISmartNotificationFactory.IProcessNotificationResult mProcessNotificationResult;
    /**
     * Shared by every step; the ID returned by add is the key used later by get, updateTriggerInfo
     * and remove.
     */
    private final ISmartNotificationStorage mSmartNotificationStorage;

    synchronized public static YSmartNotificationManager getInstance(Context context) {
        if (sYSmartNotificationManager == null) {
            // Keeps the application context, because the static instance lives for the whole
            // process.
            sYSmartNotificationManager = new YSmartNotificationManager(context.getApplicationContext());
        }
        return sYSmartNotificationManager;
    }

    private YSmartNotificationManager(Context context) {
        mContext = context;
        // The default hook forwards every notification and lets the SDK post it; the hook and
        // factory fields can be replaced because they are not final.
        mApplicationHook = new DefaultApplicationHook(); // default application hook
        mSmartNotificationFactory = new DefaultSmartNotificationFactory();
        mPreHandleNotificationResult = new PreHandleNotificationResult();
        mPostNotificationResult = new PostNotificationResult();
        mProcessNotificationResult = new ProcessNotificationResult();
        mSmartNotificationStorage = new SmartNotificationStoragePreference(context);
    }

    /**
     * True only when the payload is non-null and has both meta.smart and spsh.alert.body readable
     * as strings; for example {"meta":{"smart":"x"}} with no spsh object gives false.
     */
    public static boolean isSmartNotification(JSONObject jsonObject) {
        boolean isSmartNotification = true;
        if (jsonObject == null) {
            isSmartNotification = false;
        } else {
            String jsonStr = getSmartNotificationInfo(jsonObject);
            if (jsonStr == null) {
                isSmartNotification = false;

            } else {
                jsonStr = getSmartNotificationAlertBody(jsonObject);
                if (jsonStr == null) {
                    isSmartNotification = false;
                }
            }
        }
        if (Log.sLevel <= 3) {
            Log.d(TAG, "isSmartNotification(), " + isSmartNotification);
        }
        return isSmartNotification;
    }

    /**
     * Missing objects or keys raise JSONException, which is swallowed so the caller sees null.
     */
    private static String getSmartNotificationInfo(JSONObject jsonObject) {
        String jsonStr = null;
        try {
            jsonStr = jsonObject.getJSONObject("meta").getString("smart");
        } catch (JSONException e) {
            if (Log.sLevel <= 3) {
                Log.d(TAG, "getSmartNotificationInfo(), JSONException");
            }
        }
        return jsonStr;
    }

    /**
     * Same null-on-missing rule; the body also serves as the tray title when posting.
     */
    private static String getSmartNotificationAlertBody(JSONObject jsonObject) {
        String jsonStr = null;
        try {
            jsonStr = jsonObject.getJSONObject("spsh").getJSONObject("alert").getString("body");
        } catch (JSONException e) {
            if (Log.sLevel <= 3) {
                Log.d(TAG, "getSmartNotificationAlertBody(), JSONException");
            }
        }
        return jsonStr;
    }

    /**
     * Returns at once; storing and the hook call happen later on the manager's async dispatch.
     */
    public void manageSmartNotification(final JSONObject jsonPayload) {
        asyncExecute(new RTTask(this) {
            @Override
            public void run() {
                doManageSmartNotification(jsonPayload);
            }
        });
    }

    private void doManageSmartNotification(JSONObject jsonPayload) {
        // An ID above 0 counts as stored; anything else ends the flow and the payload is dropped
        // with only a warning.
        long notificationID = mSmartNotificationStorage.add(jsonPayload);
        if (notificationID > 0) {
            if (Log.sLevel <= 3) {
                Log.d(TAG, "doManageSmartNotification(), stored the notification, notification ID is " + notificationID);
            }
            YSmartNotification notification = new YSmartNotification(notificationID, jsonPayload);
            // Control continues in PreHandleNotificationResult.onPreHandle once the hook answers.
            mApplicationHook.preHandleNotification(notification, mPreHandleNotificationResult);
        } else {
            if (Log.sLevel <= 5) {
                Log.w(TAG, "doManageSmartNotification(), failed to store the notification");
            }
        }
    }

    private void registerAlarmForTimeBasedNotification(long notificationID, long triggerTime) {
        // Using the ID as the action makes each intent distinct (IDs 5 and 7 give actions "5" and
        // "7"), so alarms sharing request code 0 do not replace one another, since extras are
        // ignored when Android matches pending intents.
        Intent intent = new Intent(mContext, TimeBasedSmartNotificationReceiver.class).setAction(String.valueOf(notificationID)).putExtra("notificationID", notificationID);
        PendingIntent pIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP means triggerTime is wall-clock milliseconds since the epoch and the alarm
        // wakes the device; such alarms are cleared by a reboot, which is why
        // reRegisterAlarmAfterReboot exists.
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pIntent);
    }

    /* package */
    void reRegisterAlarmAfterReboot() {
        asyncExecute(new RTTask(this) {
            @Override
            public void run() {
                if (Log.sLevel <= 3) {
                    Log.d(TAG, "reRegisterAlarmAfterReboot()");
                }
                // Maps each stored time-based notification ID to its trigger time; every entry
                // gets a fresh alarm.
                Map<Long, Long> idTimeMap = mSmartNotificationStorage.getAllTimeBasedNotifications();
                for (Map.Entry<Long, Long> entry : idTimeMap.entrySet()) {
                    long notificationID = entry.getKey();
                    long triggerTime = entry.getValue();
                    registerAlarmForTimeBasedNotification(notificationID, triggerTime);
                    if (Log.sLevel <= 3) {
                        Log.d(TAG, "reRegisterAlarmAfterReboot(), register notificationID " + notificationID + " triggerTime " + triggerTime);
                    }
                }
            }
        });
    }

    /* package */
    void triggerSmartNotification(final long... ids) {
        // Accepts several IDs in one call; each is loaded from storage and handed to the hook,
        // with control continuing in PostNotificationResult.onPostResult.
        asyncExecute(new RTTask(this) {
            @Override
            public void run() {
                for (long id : ids) {
                    YSmartNotification smartNotification = mSmartNotificationStorage.get(id);
                    if (Log.sLevel <= 3) {
                        Log.d(TAG, "triggerSmartNotification(), post notification for payload " + smartNotification.getJsonPayload());
                    }
                    mApplicationHook.postNotification(smartNotification, mPostNotificationResult);

                }
            }
        });
    }

    private void postSmartNotification(YSmartNotification notification) {
        // package name
        String packageName = mContext.getPackageName();

        // use launch activity
        Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
        // Tapping the tray entry opens the app's launcher activity; FLAG_UPDATE_CURRENT updates an
        // existing matching pending intent instead of keeping stale extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String contentTitle = getSmartNotificationAlertBody(notification.getJsonPayload());
        // When the payload lacks an alert body, a fixed fallback title is used so the notification
        // still shows.
        if (contentTitle == null) {
            if (Log.sLevel <= 5) {
                Log.w(TAG, "postSmartNotification(), null alert body");
            }
            contentTitle = "smart notificaiton";
        }
        // Auto-cancel removes the entry when tapped, and the small icon is the application's own
        // icon.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(mContext)
                        .setTicker(contentTitle)
                        .setContentTitle(contentTitle)
                        .setSmallIcon(mContext.getApplicationInfo().icon)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);
        Notification tray = builder.build();
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed notification ID of 0 means each post replaces the previous tray entry from this
        // method.
        notificationManager.notify(0, tray);
    }

    private boolean removeNotificationFromStorage(long notificationID) {
        if (Log.sLevel <= 3) {
            Log.d(TAG, "removeNotificationFromStorage(), remove the notification, notification ID is " + notificationID);
        }
        // Returns the storage result; the callers in this class ignore it.
        return mSmartNotificationStorage.remove(notificationID);
    }

    // -*- inner class

    private class PostNotificationResult implements YIApplicationHook.IPostNotificationResult {
        @Override
        public void onPostResult(final YSmartNotification notification, final boolean sdkPost) {
            // Queues the follow-up on the manager's dispatch instead of running it on the hook's
            // calling thread.
            asyncExecute(new RTTask(YSmartNotificationManager.this) {
                @Override
                public void run() {
                    if (sdkPost) {
                        postSmartNotification(notification);
                    }
                    // Deleted whether or not the SDK posted, so a triggered notification is stored
                    // only until the hook has handled it.
                    removeNotificationFromStorage(notification.getNotificationID());
                }
            });
        }
    }

    private class ProcessNotificationResult implements YISmartNotificationFactory.IProcessNotificationResult {

        @Override
        public void onProcessSmartNotification(final YSmartNotification notification, final YSmartNotification.YSmartNotificationTriggerInfo triggerInfo) {
            asyncExecute(new RTTask(YSmartNotificationManager.this) {
                @Override
                public void run() {
                    YSmartNotification.TriggerType triggerType = triggerInfo.getTriggerType();
                    long notificationID = notification.getNotificationID();
                    JSONObject jsonPayload = notification.getJsonPayload();
                    // UNKNOWN means the factory could not classify the notification, so it is
                    // deleted and nothing is scheduled.
                    if (triggerType == YSmartNotification.TriggerType.UNKNOWN) {
                        removeNotificationFromStorage(notificationID);
                        if (Log.sLevel <= 5) {
                            Log.w(TAG, "onProcessSmartNotification(), failed to process smart notification, its payload is" + jsonPayload);
                        }
                    } else {
                        // Trigger info is saved for every other type, including ACTIVITY, which
                        // gets no alarm here.
                        mSmartNotificationStorage.updateTriggerInfo(notificationID, triggerInfo);
                        if (triggerType == YSmartNotification.TriggerType.TIME) {
                            long triggerTime = triggerInfo.getTriggerTime();
                            // A time of 0 means the notification is already out of date, so it is
                            // deleted rather than scheduled; any other value is passed straight to
                            // the alarm.
                            if (triggerTime == 0) {
                                if (Log.sLevel <= 3) {
                                    Log.d(TAG, "onProcessSmartNotification(), time based notification, but notification is out of date. Its payload is " + jsonPayload);
                                }
                                removeNotificationFromStorage(notificationID);
                            } else {
                                if (Log.sLevel <= 3) {
                                    Log.d(TAG, "onProcessSmartNotification(), time based notification, register alarm at " + triggerTime + ". Its payload is " + jsonPayload);
                                }
                                registerAlarmForTimeBasedNotification(notificationID, triggerTime);
                            }
                        }
                    }
                }
            });
        }
    }

    private class PreHandleNotificationResult implements YIApplicationHook.IPreHandleNotificationResult {
        @Override
        public void onPreHandle(final YSmartNotification notification, final YIApplicationHook.IPreHandleNotificationResult.PreHandleResult result) {
            asyncExecute(new RTTask(YSmartNotificationManager.this) {
                @Override
                public void run() {
                    if (Log.sLevel <= 3) {
                        Log.d(TAG, "onPreHandle(), preHandleResult of notification " + notification.getNotificationID() + ", result is " + result.toString());
                    }
                    // Only RESULT_FORWARD continues to the factory; every other result deletes the
                    // stored notification.
                    if (result == YIApplicationHook.IPreHandleNotificationResult.PreHandleResult.RESULT_FORWARD) {
                        mSmartNotificationFactory.processNotification(notification, mProcessNotificationResult);
                    } else {
                        removeNotificationFromStorage(notification.getNotificationID());
                    }
                }
            });
        }
    }

    /**
     * Answers both hook calls at once on the calling thread: every notification is forwarded, and
     * the SDK is told to post it.
     */
    private static class DefaultApplicationHook implements YIApplicationHook {
        @Override
        public void preHandleNotification(YSmartNotification notification, IPreHandleNotificationResult resultCallback) {
            resultCallback.onPreHandle(notification, IPreHandleNotificationResult.PreHandleResult.RESULT_FORWARD);
        }

        @Override
        public void postNotification(YSmartNotification notification, IPostNotificationResult resultCallback) {
            resultCallback.onPostResult(notification, true);
        }
    }
}
