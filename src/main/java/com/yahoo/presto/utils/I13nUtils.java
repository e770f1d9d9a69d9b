package com.yahoo.presto.utils;

import android.content.Context;
import android.view.View;

import com.yahoo.mobile.client.android.snoopy.YSNSnoopy;
import com.yahoo.presto.bot.MessageFilter;
import com.yahoo.presto.data.PrestoBotInfo;
import com.yahoo.presto.data.PrestoConversation;
import com.yahoo.presto.data.PrestoMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for logging instrumentation events through Snoopy.
 */
public class I13nUtils {
    // Event and parameter names
    public static String YI13N_USER_MSG = "ybt_user_msg_sent";
    public static String YI13N_BOT_MSG = "ybt_bot_msg_received";
    public static String YI13N_USER = "user_id";
    public static String YI13N_REFERRALLINK = "ybt_deeplink_received";
    public static String YI13N_ISREFERRAL = "ybt_deeplink_referrer";
    public static String YI13N_BOT_NAME = "ybt_bot_origin_name";
    public static String YI13N_UNKNOWN_BOT = "Unknown Bot (Error)";
    public static String YI13N_TIMESTAMP = "ybt_timestamp_epoch";
    public static String YI13N_CONVERSATION_ID = "conversation_id";
    public static String YI13N_BOT_ID = "bot_id";
    public static String YI13N_BATCH_ID = "batch_id";
    public static String YI13N_MSG_TEXT = "msg_text";
    public static String YI13N_UNKNOWN_BATCH_ID = "Unknown Batch id (Error)";
    public static String YI13N_MESSAGE_ID = "msg_id";
    public static String YI13N_UNKNOWN_MESSAGE_ID = "Unknown Message id (Error)";
    public static String YI13N_UNKNOWN_CONVERSATION_ID = "Unknown Conversation (Error)";
    public static String YI13N_CONVERSATION_MSG = "ybt_bot_convo_msg_received";
    public static String YI13N_SCREEN_NAME = "ybt_screen";
    public static String YI13N_CLICK_EVENT = "ybt_click";
    public static String YI13N_SWIPE_DELETE_EVENT = "ybt_delete";

    // List of different activities
    public static String YI13N_BOTDETAILS_SCREEN = "ybt_botdetails_screen";
    public static String YI13N_BOTSTORE_SCREEN = "ybt_botstore_screen";
    public static String YI13N_CHAT_SCREEN = "ybt_chats_screen";
    public static String YI13N_CONVERSATION_SCREEN = "ybt_convo_screen";
    public static String YI13N_PROFILE_SCREEN = "ybt_profile_screen";
    public static String YI13N_SPLASH_SCREEN = "ybt_splash_screen";
    public static String YI13N_WELCOME_SCREEN = "ybt_welcome_screen";
    public static String YI13N_RESOURCE = "ybt_res_name";
    public static String YI13N_POS = "ybt_pos";
    public static String YI13N_SPEECH_SCREEN = "ybt_speech_screen";
    public static String YI13N_ADD_CONTACTS_TO_GROUP_CONVERSATION = "ybt_add_contacts_screen";
    public static String YI13N_GROUP_SETTINGS_SCREEN = "ybt_group_settings_screen";

    private static String TAG = I13nUtils.class.getName();


    /**
     * Builds a Snoopy event for a message the user sent. Missing conversation or batch ids are
     * logged as the fixed "Unknown ... (Error)" strings, not left out, so every event carries the
     * same keys.
     */
    public static void logUserSendMsg(Context context, PrestoMessage prestoMessage) {
        try {
            Map<String, Object> msgParams = new HashMap<>();
            msgParams.put(YI13N_USER, AccountUtils.getuserId(context));
            // The ternaries dereference prestoMessage before the null check below, so a null
            // message throws here and ends up in the NPE catch with nothing logged.
            msgParams.put(YI13N_CONVERSATION_ID, prestoMessage.mConversationId != null ? prestoMessage.mConversationId : YI13N_UNKNOWN_CONVERSATION_ID);
            msgParams.put(YI13N_BATCH_ID, prestoMessage.mBatchId != null ? prestoMessage.mBatchId : YI13N_UNKNOWN_BATCH_ID);
            // The message id slot is filled from mBatchId, so msg_id and batch_id always carry the
            // same value when a batch id is present.
            msgParams.put(YI13N_MESSAGE_ID, prestoMessage.mBatchId != null ? prestoMessage.mBatchId : YI13N_UNKNOWN_MESSAGE_ID);
            // The timestamp is sent as a decimal string of epoch milliseconds, for example
            // "1700000000000", not as a number.
            msgParams.put(YI13N_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
            StringBuilder message = new StringBuilder();
            // An empty raw message leaves the builder empty, so msg_text is logged as "" with no
            // "...".
            if (prestoMessage != null && !prestoMessage.getRawMessage().isEmpty()) {
                String rawMessage = prestoMessage.getRawMessage();
                // Only the first 30 characters are kept and "..." is always appended, even when
                // the text is shorter. A 10-character text becomes 13 characters, and a
                // 100-character text becomes 33.
                message.append(rawMessage.substring(0, Math.min(30, rawMessage.length())));
                message.append("...");
            }
            // The StringBuilder itself is put into the map, not its String value.
            msgParams.put(YI13N_MSG_TEXT, message);

            // Every event in this class is sent with the same flag true and the same trailing
            // argument 3.
            YSNSnoopy.getInstance().logEvent(YI13N_USER_MSG, true, msgParams, 3);
        } catch (NullPointerException npe) {
            Log.w(TAG, "logUserSendMsg: NPE in trying to send flurry event " + npe.getMessage());
        } catch (Exception e) {
            Log.w(TAG, "logUserSendMsg: Error in trying to send flurry event " + e.getMessage());
        }
    }

    /**
     * Same shape as logUserSendMsg, but the text comes from MessageFilter and the event is
     * YI13N_CONVERSATION_MSG.
     */
    public static void logReceivedConversationMsg(Context context, PrestoMessage prestoMessage) {
        try {
            Map<String, Object> msgParams = new HashMap<>();
            msgParams.put(YI13N_USER, AccountUtils.getuserId(context));
            msgParams.put(YI13N_MESSAGE_ID, prestoMessage.mBatchId != null ? prestoMessage.mBatchId : YI13N_UNKNOWN_MESSAGE_ID);
            msgParams.put(YI13N_CONVERSATION_ID, prestoMessage.mConversationId != null ? prestoMessage.mConversationId : YI13N_UNKNOWN_CONVERSATION_ID);
            msgParams.put(YI13N_BATCH_ID, prestoMessage.mBatchId != null ? prestoMessage.mBatchId : YI13N_UNKNOWN_BATCH_ID);
            msgParams.put(YI13N_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
            StringBuilder message = new StringBuilder();
            // extractPrestoTextData runs twice, once for the check and once for the value. Only a
            // null result skips the text. An empty result still logs "...".
            if (MessageFilter.extractPrestoTextData(prestoMessage) != null) {
                String textData = MessageFilter.extractPrestoTextData(prestoMessage);
                message.append(textData.substring(0, Math.min(30, textData.length())));
                message.append("...");
            }
            msgParams.put(YI13N_MSG_TEXT, message);
            YSNSnoopy.getInstance().logEvent(YI13N_CONVERSATION_MSG, true, msgParams, 3);
        } catch (NullPointerException npe) {
            Log.w(TAG, "logUserSendMsg: NPE in trying to send flurry event " + npe.getMessage());
        } catch (Exception e) {
            Log.w(TAG, "logUserSendMsg: Error in trying to send flurry event " + e.getMessage());
        }
    }

    /**
     * Log a screen view.
     *
     * @param context    Context of activity this is performed in
     * @param screenName name of the screen shown
     */
    public static void logScreen(Context context, String screenName) {
        try {
            Map<String, Object> msgParams = new HashMap<>();
            msgParams.put(YI13N_USER, AccountUtils.getuserId(context));
            msgParams.put(YI13N_SCREEN_NAME, screenName);
            msgParams.put(YI13N_TIMESTAMP, String.valueOf(System.currentTimeMillis()));

            YSNSnoopy.getInstance().logEvent(YI13N_SCREEN_NAME, true, msgParams, 3);
        } catch (NullPointerException npe) {
            Log.w(TAG, "logUserSendMsg: NPE in trying to send flurry event " + npe.getMessage());
        } catch (Exception e) {
            Log.w(TAG, "logUserSendMsg: Error in trying to send flurry event " + e.getMessage());
        }
    }

    /**
     * Log the use of swiping to delete a conversation
     *
     * @param context Context of activity this is performed in
     * @param v       view used for tag, set ViewTag for this to be correct
     * @pre The v passed in must have a getTag method that returns the description of the resource clicked.
     */
    public static void logSwipeToDelete(Context context, View v, PrestoConversation prestoConversation, int position) {
        try {
            String endResource = context.getClass().getSimpleName();
            if (v.getTag() != null && !v.getTag().toString().isEmpty()) {
                endResource = v.getTag().toString();
            } else {
                // Logged at error level so a missing tag shows up during development. The event is
                // still sent, with the fallback name.
                Log.e(TAG, "View tag is not set. i13n will not log correctly: " + v.toString());
            }

            Map<String, Object> msgParams = new HashMap<>();
            msgParams.put(YI13N_USER, AccountUtils.getuserId(context));
            msgParams.put(YI13N_RESOURCE, endResource);
            msgParams.put(YI13N_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
            // A negative position means "no position", and the key is left out of the event rather
            // than sent as -1.
            if(position >= 0)
                msgParams.put(YI13N_POS, position);
            if(prestoConversation != null)
                msgParams.put(YI13N_CONVERSATION_ID, prestoConversation.getConversationId());

            YSNSnoopy.getInstance().logEvent(YI13N_SWIPE_DELETE_EVENT, true, msgParams, 3);

        } catch (NullPointerException npe) {
            Log.w(TAG, "logUserSendMsg: NPE in trying to send flurry event " + npe.getMessage());
        } catch (Exception e) {
            Log.w(TAG, "logUserSendMsg: Error in trying to send flurry event " + e.getMessage());
        }
    }

    /**
     * Log the use of something being clicked on. This is just the click, no hold or swipe.
     *
     * @param context Context of activity this is performed in
     * @param v       view used for tag, set ViewTag for this to be correct
     * @pre The v passed in must have a getTag method that returns the description of the resource clicked.
     */
    public static void logClick(Context context, View v) {
        try {
            String endResource = context.getClass().getSimpleName();
            if (v.getTag() != null && !v.getTag().toString().isEmpty()) {
                endResource = v.getTag().toString();
            } else {
                Log.e(TAG, "View tag is not set. i13n will not log correctly: " + v.toString());
            }

            Map<String, Object> msgParams = new HashMap<>();
            msgParams.put(YI13N_USER, AccountUtils.getuserId(context));
            msgParams.put(YI13N_RESOURCE, endResource);
            msgParams.put(YI13N_TIMESTAMP, String.valueOf(System.currentTimeMillis()));

            YSNSnoopy.getInstance().logEvent(YI13N_CLICK_EVENT, true, msgParams, 3);

        } catch (NullPointerException npe) {
            Log.w(TAG, "logUserSendMsg: NPE in trying to send flurry event " + npe.getMessage());
        } catch (Exception e) {
            Log.w(TAG, "logUserSendMsg: Error in trying to send flurry event " + e.getMessage());
        }
    }

    /**
     * Log the use of something being clicked on. This is just the click, no hold or swipe.
     *
     * @param context Context of activity this is performed in
     * @param v       view used for tag, set ViewTag for this to be correct
     * @pre The v passed in must have a getTag method that returns the description of the resource clicked.
     */
    public static void logClick(Context context, View v, PrestoBotInfo botInfo, int position) {
        try {
            String endResource = context.getClass().getSimpleName();
            if (v.getTag() != null && !v.getTag().toString().isEmpty()) {
                endResource = v.getTag().toString();
            } else {
                Log.e(TAG, "View tag is not set. i13n will not log correctly: " + v.toString());
            }

            Map<String, Object> msgParams = new HashMap<>();
            msgParams.put(YI13N_USER, AccountUtils.getuserId(context));
            msgParams.put(YI13N_RESOURCE, endResource);
            msgParams.put(YI13N_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
            if(position >= 0)
                msgParams.put(YI13N_POS, position);
            if(botInfo != null)
                msgParams.put(YI13N_BOT_NAME, botInfo.getDisplayName());

            YSNSnoopy.getInstance().logEvent(YI13N_CLICK_EVENT, true, msgParams, 3);

        } catch (NullPointerException npe) {
            Log.w(TAG, "logUserSendMsg: NPE in trying to send flurry event " + npe.getMessage());
        } catch (Exception e) {
            Log.w(TAG, "logUserSendMsg: Error in trying to send flurry event " + e.getMessage());
        }
    }

    /**
     * Log the use of something being clicked on. This is just the click, no hold or swipe.
     *
     * @param context Context of activity this is performed in
     * @param v       view used for tag, set ViewTag for this to be correct
     * @pre The v passed in must have a getTag method that returns the description of the resource clicked.
     */
    public static void logClick(Context context, View v, PrestoConversation prestoConversation, int position) {
        try {
            String endResource = context.getClass().getSimpleName();
            if (v.getTag() != null && !v.getTag().toString().isEmpty()) {
                endResource = v.getTag().toString();
            } else {
                Log.e(TAG, "View tag is not set. i13n will not log correctly: " + v.toString());
            }

            Map<String, Object> msgParams = new HashMap<>();
            msgParams.put(YI13N_USER, AccountUtils.getuserId(context));
            msgParams.put(YI13N_RESOURCE, endResource);
            msgParams.put(YI13N_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
            if(position >= 0)
                msgParams.put(YI13N_POS, position);
            if(prestoConversation != null)
                msgParams.put(YI13N_CONVERSATION_ID, prestoConversation.getConversationId());

            YSNSnoopy.getInstance().logEvent(YI13N_CLICK_EVENT, true, msgParams, 3);

        } catch (NullPointerException npe) {
            Log.w(TAG, "logUserSendMsg: NPE in trying to send flurry event " + npe.getMessage());
        } catch (Exception e) {
            Log.w(TAG, "logUserSendMsg: Error in trying to send flurry event " + e.getMessage());
        }
    }

    /**
     * Log a received deeplink.
     *
     * @param context      Context of activity this is performed in
     * @param referralLink the received link
     * @param isReferrer   whether the link came from a referrer
     */
    public static void logDeeplink(Context context, String referralLink, boolean isReferrer) {
        try {
            Map<String, Object> msgParams = new HashMap<>();
            msgParams.put(YI13N_USER, AccountUtils.getuserId(context));
            msgParams.put(YI13N_REFERRALLINK, referralLink);
            // Stored as a Boolean, unlike the string-typed timestamp.
            msgParams.put(YI13N_ISREFERRAL, isReferrer);
            msgParams.put(YI13N_TIMESTAMP, String.valueOf(System.currentTimeMillis()));

            YSNSnoopy.getInstance().logEvent(YI13N_CLICK_EVENT, true, msgParams, 3);

        } catch (NullPointerException npe) {
            Log.w(TAG, "logUserSendMsg: NPE in trying to send flurry event " + npe.getMessage());
        } catch (Exception e) {
            Log.w(TAG, "logUserSendMsg: Error in trying to send flurry event " + e.getMessage());
        }
    }
}
