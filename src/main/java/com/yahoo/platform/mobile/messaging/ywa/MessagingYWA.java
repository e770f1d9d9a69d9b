/*
 * Turns push-notification activity into YSNSnoopy analytics events. Read and delete reports pack
 * their arguments into a NotificationYWAParams. getParamsForNotificationYWA converts that into
 * EventParams carrying msg_type plus any non-null text, topic and message ID cleaned by
 * NotificationYWAHelper, and logEvent forwards the result to the YSNSnoopy singleton. Duplicate
 * and GCM-support reports build their EventParams directly, and setBucketParameter sets a global
 * parameter on the same singleton. Each method writes a debug trace only when Log.sLevel is 3 or
 * lower.
 */
package com.yahoo.platform.mobile.messaging.ywa;

import com.yahoo.mobile.client.android.snoopy.EventParams;
import com.yahoo.mobile.client.android.snoopy.YSNSnoopy;
import com.yahoo.platform.mobile.push.Log;

public class MessagingYWA {
    private static final String YWA_EVENT_READ_NOTIFICATION = "msgsdk_read_notification";
    private static final String YWA_EVENT_DELETED_NOTIFICATION = "msgsdk_deleted_notification";
    private static final String YWA_EVENT_DUPLICATE_NOTIFICATION = "msgsdk_duplicate_notification";
    private static final String YWA_EVENT_GCM_SUPPORT = "msg_sdk_gcm_supported";

    private static final String YWA_NAME_MSG_TXT = "msg_txt";
    private static final String YWA_NAME_MSG_TYPE = "msg_type";
    private static final String YWA_NAME_MSG_TOPIC = "msg_topc";
    private static final String YWA_NAME_MSG_ID = "msg_id";
    private static final String YWA_NAME_MSG_ERROR = "msg_err";
    private static final String YWA_NAME_MSG_GCM = "msg_gcm";
    private static final String YWA_NAME_MSG_BUCKET = "msg_bkt";

    private static final String VALUE_MSG_TYPE_LOCAL = "local";
    private static final String VALUE_MSG_TYPE_REMOTE = "remote";

    /**
     * The txt argument becomes the content title, so it is reported under msg_txt, and the event
     * is logged as a user interaction through the two-argument logEvent.
     */
    public static void sendReadNotifEvent(String eventType, String topic, String txt,
            boolean local, String messageID) {
        NotificationYWAParams params = getNotificationYWAParams(topic, txt, local, messageID);
        MessagingYWA.logReadNotificationEvent(params);
    }

    /**
     * Packs the arguments the same way as sendReadNotifEvent, but logs them under the
     * deleted-notification event name.
     */
    public static void sendDelNotifEvent(String eventType, String topic, String txt,
            boolean local, String messageID) {
        NotificationYWAParams params = getNotificationYWAParams(topic, txt, local, messageID);
        MessagingYWA.logDeleteNotificationEvent(params);
    }

    private static NotificationYWAParams getNotificationYWAParams(String topic, String contentTitle,
            boolean local, String messageID) {
        final NotificationYWAParams notificationParams = new NotificationYWAParams();
        // Each setter returns the same object, so the chain fills one instance; fields given null
        // stay null and are left out of the event later.
        notificationParams.setContentTitle(contentTitle).setTopic(topic).setMessageID(messageID)
                .setLocal(local);
        return notificationParams;
    }

    /**
     * Called when user read notification
     */
    public static void logReadNotificationEvent(NotificationYWAParams notificationYWAparams) {
        // The two-argument logEvent marks the event as coming from user interaction.
        logEvent(YWA_EVENT_READ_NOTIFICATION, getParamsForNotificationYWA(notificationYWAparams));
        if (Log.sLevel <= 3) {
            Log.d("MessagingYWA", "logReadNotificationEvent()");
        }
    }

    public static void logDeleteNotificationEvent(NotificationYWAParams notificationYWAparams) {
        logEvent(YWA_EVENT_DELETED_NOTIFICATION, getParamsForNotificationYWA(notificationYWAparams));
        if (Log.sLevel <= 3) {
            Log.d("MessagingYWA", "logDeleteNotificationEvent()");
        }
    }

    /**
     * Logs a duplicate notification event
     */
    public static void logDuplicateNotificationEvent(String onePushNotifyId) {
        // The notify ID is sent under the msg_err key, and the event goes straight to
        // logDirectEvent instead of through the logEvent helpers.
        EventParams params = new EventParams();
        params.put(YWA_NAME_MSG_ERROR, onePushNotifyId);
        YSNSnoopy.getInstance().logDirectEvent(YWA_EVENT_DUPLICATE_NOTIFICATION, params, 100);
        if (Log.sLevel <= 3) {
            Log.d("MessagingYWA", "logDuplicateNotificationEvent()");
        }
    }

    private static EventParams getParamsForNotificationYWA(
            NotificationYWAParams notificationYWAparams) {
        final EventParams params = new EventParams();

        // Exactly one of the two type values is always put, so every read or delete event carries
        // msg_type even when all its strings are null.
        if (notificationYWAparams.isLocal()) {
            params.put(YWA_NAME_MSG_TYPE, VALUE_MSG_TYPE_LOCAL);
            if (Log.sLevel <= 3) {
                Log.d("MessagingYWA",
                        "getParamsForNotificationYWA(), local notification");
            }
        } else {
            params.put(YWA_NAME_MSG_TYPE, VALUE_MSG_TYPE_REMOTE);
            if (Log.sLevel <= 3) {
                Log.d("MessagingYWA",
                        "getParamsForNotificationYWA(), remote notification");
            }
        }

        if (notificationYWAparams.getContentTitle() != null) {
            // Control characters are replaced with spaces before sending, while the debug line
            // below prints the raw title.
            String contentTitleForSnoopy = NotificationYWAHelper
                    .removeControlCharactersForBackend(notificationYWAparams.getContentTitle());
            params.put(YWA_NAME_MSG_TXT, contentTitleForSnoopy);
            if (Log.sLevel <= 3) {
                Log.d("MessagingYWA",
                        "getParamsForNotificationYWA(), contentTitle is "
                        + notificationYWAparams.getContentTitle());
            }
        }

        // As with the title, a null topic is left out of the event rather than sent as an empty
        // value.
        if (notificationYWAparams.getTopic() != null) {
            String topicForSnoopy = NotificationYWAHelper
                    .removeControlCharactersForBackend(notificationYWAparams.getTopic());
            params.put(YWA_NAME_MSG_TOPIC, topicForSnoopy);
            if (Log.sLevel <= 3) {
                Log.d("MessagingYWA", "getParamsForNotificationYWA(), topic is "
                        + notificationYWAparams.getTopic());
            }
        }

        if (notificationYWAparams.getMessageID() != null) {
            String messageIDforSnoopy = NotificationYWAHelper
                    .removeControlCharactersForBackend(notificationYWAparams.getMessageID());
            params.put(YWA_NAME_MSG_ID, messageIDforSnoopy);
            if (Log.sLevel <= 3) {
                Log.d("MessagingYWA", "getParamsForNotificationYWA(), message id is "
                        + notificationYWAparams.getMessageID());
            }
        }

        return params;
    }

    /**
     * Logs whether GCM is supported
     */
    public static void logGCMSupportEvent(boolean ifSupport) {
        final EventParams p = new EventParams();
        p.put(YWA_NAME_MSG_GCM, ifSupport);
        // Passing false marks this event as not caused by user interaction, unlike the
        // notification events.
        logEvent(YWA_EVENT_GCM_SUPPORT, false, p);
        if (Log.sLevel <= 3) {
            Log.d("MessagingYWA", "logGCMSupportEvent: ifSupport is " + ifSupport);
        }
    }

    public static void setBucketParameter(int bucket) {
        // The bucket is boxed to an Integer for setGlobalParameter.
        YSNSnoopy.getInstance().setGlobalParameter(YWA_NAME_MSG_BUCKET, Integer.valueOf(bucket));
        if (Log.sLevel <= 3) {
            Log.d("MessagingYWA", "setBucketParameter: bucket is " + bucket);
        }
    }

    /**
     * Defaults fromUserInteraction to true for the read and delete paths.
     */
    private static void logEvent(String event, EventParams p) {
        MessagingYWA.logEvent(event, true, p);
    }

    private static void logEvent(String event, boolean fromUserInteraction, EventParams p) {
        YSNSnoopy.getInstance().logEvent(event, fromUserInteraction, p, 3);
    }
}
