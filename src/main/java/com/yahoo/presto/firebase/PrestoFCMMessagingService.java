/*
 * Receives Firebase Cloud Messaging data messages and dispatches on their "type" field.
 * Registration acknowledgements are checked against the signed-in user and the current token.
 * Group membership and group info messages update stored conversations and store a status message.
 * Group and direct chat messages go through the conversation cache, take their payload inline or
 * fetched from "message_url", are stored unless their message id already exists, and then raise a
 * notification after a conversation lookup on a background thread. UI state is broadcast through
 * EventBus events for typing, new messages, new notifications and registration.
 */
package com.yahoo.presto.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Patterns;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.yahoo.presto.PrestoConversationActivity;
import com.yahoo.presto.PrestoMainActivity;
import com.yahoo.presto.R;
import com.yahoo.presto.bot.MessageFilter;
import com.yahoo.presto.bot.PrestoConversationListStorage;
import com.yahoo.presto.data.PrestoConversation;
import com.yahoo.presto.data.PrestoMessage;
import com.yahoo.presto.db.DatabaseUtil;
import com.yahoo.presto.db.PrestoContentProvider;
import com.yahoo.presto.event.NewFCMRegEvent;
import com.yahoo.presto.event.NewMessageEvent;
import com.yahoo.presto.event.NewNotificationEvent;
import com.yahoo.presto.event.ShowTypingEvent;
import com.yahoo.presto.utils.AccountUtils;
import com.yahoo.presto.utils.ConversationHelper;
import com.yahoo.presto.utils.I13nUtils;
import com.yahoo.presto.utils.Log;
import com.yahoo.presto.utils.SHA256IDGenerator;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PrestoFCMMessagingService extends FirebaseMessagingService {
    private static final String TAG = PrestoFCMMessagingService.class.getSimpleName();

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i(TAG, "onMessageReceived " + remoteMessage.getData().toString());
        if (remoteMessage == null) {
            Log.e(TAG, "onMessageReceived: empty remote message");
            return;
        }
        // With no signed-in user id the message is dropped before any parsing.
        String curUser = AccountUtils.getuserId(this.getApplicationContext());
        if (curUser == null) {
            return;
        }
        Map<String, String> remoteMessageData = remoteMessage.getData();

        // A message with a null or empty data map is ignored.
        if (remoteMessageData != null && remoteMessageData.size() > 0) {
            // The handlers receive the original remoteMessage, so the to, from and token entries
            // added here are seen only by the type check below.
            HashMap<String, String> map = new HashMap<>();
            map.putAll(remoteMessageData);
            map.put("to", remoteMessage.getTo());
            map.put("from", remoteMessage.getFrom());
            map.put("token", FirebaseInstanceId.getInstance().getToken());
            try {
                // A missing or unrecognised type is dropped silently; removed and left members
                // share one handler.
                if (map.containsKey("type")) {
                    if (map.get("type").equals("REGISTRATION_ACK")) {
                        handleRegistrationAcknowledgementMessage(remoteMessage);
                    } else if (map.get("type").equals("GROUP_MEMBER_ADDED")) {
                        processConversationAddUserMessage(remoteMessage);
                    } else if (map.get("type").equals("GROUP_MEMBER_REMOVED")) {
                        processMemberRemoveMessage(remoteMessage);
                    } else if (map.get("type").equals("GROUP_MEMBER_LEFT")) {
                        processMemberRemoveMessage(remoteMessage);
                    } else if (map.get("type").equals("GROUP_INFO_UPDATED")) {
                        processGroupInfoUpdatedMessage(remoteMessage);
                    } else if (map.get("type").equals("GROUP_MESSAGE") || map.get("type").equals("DIRECT_MESSAGE")) {
                        processOneOnOneMessage(remoteMessage);
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
            }
        }
    }

    /**
     * Stores the acknowledged flag with an asynchronous apply, then posts the token to
     * subscribers.
     */
    private void registrationSuccessful(String regId) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.edit().putBoolean("registration_acknowledged", true).apply();

        EventBus.getDefault().post(new NewFCMRegEvent(regId));

    }

    /**
     * Acts only when both the token named in the acknowledgement equals this install's current FCM
     * token and the "to" user equals the signed-in user; any null, empty or mismatched value
     * returns with no effect.
     */
    private void handleRegistrationAcknowledgementMessage(RemoteMessage remoteMessage) {
        Log.i(TAG, "handleRegistrationAcknowledgementMessage: " + remoteMessage.getData());

        String currentUserYid = AccountUtils.getuserId(this.getApplicationContext());

        String incomingYid = remoteMessage.getData().get("to");

        String incomingRegId = MessageFilter.extractRegistrationIdFromRegistrationAcknowledgement(remoteMessage);
        String currentRegId = FirebaseInstanceId.getInstance().getToken();

        if (incomingRegId == null || incomingRegId.isEmpty() || currentRegId == null || currentRegId.isEmpty() || !currentRegId.equals(incomingRegId))
            return;

        if (incomingYid == null || incomingYid.isEmpty() || currentUserYid == null || currentUserYid.isEmpty() || !currentUserYid.equals(incomingYid))
            return;

        registrationSuccessful(currentRegId);

    }

    /**
     * Updates only conversations already stored for this user; an info update for an unknown
     * conversation is ignored, unlike a member-added message, which inserts it.
     */
    private void processGroupInfoUpdatedMessage(RemoteMessage remoteMessage) {
        PrestoConversation prestoConversation = MessageFilter.createConversationFromIncomingNetworkRequest(remoteMessage,
                remoteMessage.getData().get("to"));
        Log.i(TAG, "processConversationAddUserMessage: " + prestoConversation.getUserId() + " "
                + prestoConversation.getBotParticipant() + " " +
                prestoConversation.getConversationId() + " " +
                prestoConversation.getIconUrl() + " " +
                prestoConversation.getParticipants());

        PrestoConversation existingConversation = ConversationHelper.getConversationByYid(this, prestoConversation.getConversationId(),
                prestoConversation.getUserId());

        if (existingConversation != null) {
            DatabaseUtil.silentUpdateConversation(this, prestoConversation);
            addUIMessageForGroupStatus(remoteMessage);
        }
    }

    /**
     * If the receiving user is among the affected ids, that user's conversation is deleted and
     * nothing else happens; otherwise the conversation is updated and a status message stored. For
     * example, affected [a, b], to = b and conversation_id = c1 deletes c1 for b.
     */
    private void processMemberRemoveMessage(RemoteMessage remoteMessage) {
        List<String> membersLeft = MessageFilter.getAffectedYid(remoteMessage);
        String destUser = remoteMessage.getData().get("to");
        if (destUser == null || destUser.isEmpty()) {
            return;
        }
        for (int i = 0; i < membersLeft.size(); ++i) {
            String memberName = membersLeft.get(i);
            if (memberName != null && !memberName.isEmpty() && memberName.equals(destUser)) {
                //we need to delete conversation
                String conversationid = remoteMessage.getData().get("conversation_id");
                // Without a conversation_id the loop keeps going and the method falls through to
                // the update path.
                if (conversationid != null && !conversationid.isEmpty()) {
                    ConversationHelper.deleteConversationFromUser(this, destUser, conversationid);
                    return;
                }
            }
        }

        PrestoConversation prestoConversation = MessageFilter.createConversationFromIncomingNetworkRequest(remoteMessage, destUser);

        DatabaseUtil.silentUpdateConversation(this, prestoConversation);
        addUIMessageForGroupStatus(remoteMessage);
    }

    /**
     * Inserts the conversation when no row matches its conversation id and user id, otherwise
     * updates it; a status message is stored in both cases.
     */
    private void processConversationAddUserMessage(RemoteMessage remoteMessage) {
        PrestoConversation prestoConversation = MessageFilter.createConversationFromIncomingNetworkRequest(remoteMessage,
                remoteMessage.getData().get("to"));

        Log.i(TAG, "processConversationAddUserMessage: " + prestoConversation.getUserId() + " "
                + prestoConversation.getBotParticipant() + " " +
                prestoConversation.getConversationId() + " " +
                prestoConversation.getIconUrl() + " " +
                prestoConversation.getParticipants());

        PrestoConversation existingConversation = ConversationHelper.getConversationByYid(this, prestoConversation.getConversationId(),
                prestoConversation.getUserId());
        if (existingConversation == null) {
            DatabaseUtil.silentAddConversation(this, prestoConversation);
        } else {
            DatabaseUtil.silentUpdateConversation(this, prestoConversation);
        }

        addUIMessageForGroupStatus(remoteMessage);
    }

    /**
     * Stores the same incoming message as a conversation message, so group changes show in the
     * chat; no notification is raised for it.
     */
    private void addUIMessageForGroupStatus(RemoteMessage remoteMessage) {
        PrestoMessage prestoMessage = MessageFilter.createMessageFromIncomingNetworkRequest(remoteMessage);
        DatabaseUtil.addConversationMessages(this, prestoMessage, SHA256IDGenerator.getInstance());
    }

    public void processOneOnOneMessage(RemoteMessage remoteMessage) {
        // The class-wide lock serialises this setup across concurrent deliveries.
        synchronized (PrestoFCMMessagingService.class) {
            HashMap<String, String> map = new HashMap<>(remoteMessage.getData());

            String botOriginName;
            // A non-null "channel" takes priority over "from_bot" as the bot origin.
            if (map.get("channel") != null) {
                botOriginName = map.get("channel");
            } else {
                botOriginName = map.get("from_bot");
            }

            //Message Routing
            String toUserId = map.get("to");

            Log.v(TAG, "onMessageReceived: Bot Origin " + botOriginName);
            Log.d(TAG, "From: " + remoteMessage.getFrom());
            // For to = "u1" and origin "b", this writes the keys "new_user_loopu1b" = true and
            // "new_user_loopu1bnumber_of_retries" = 1.
            String firstRunCheckString = "new_user_loop" + toUserId + botOriginName;
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            sharedPreferences.edit().putInt(firstRunCheckString + "number_of_retries", 1).putBoolean(firstRunCheckString, true).apply();

            // Each conversation emitted by the cache for this user and bot triggers notification
            // processing; errors are only logged, and only when they carry a message.
            PrestoConversationListStorage.conversationCache.getConversation(toUserId, botOriginName, this).subscribe(new Subscriber<PrestoConversation>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    String msg = e.getMessage();
                    if (msg != null) {
                        Log.e(TAG, "onError: " + msg);
                    }
                }

                @Override
                public void onNext(PrestoConversation prestoConversation) {
                    sendNotifWithBotInfo(prestoConversation, remoteMessage, toUserId);
                }
            });
        }
    }

    /**
     * Clears the typing indicator first, collects the batch fields, and then parses either the
     * inline "messages" value or a payload downloaded from "message_url".
     */
    private void sendNotifWithBotInfo(final PrestoConversation prestoConversation, final RemoteMessage remoteMessage, final String destinationUser) {
        Log.v(TAG, "onMessageReceived: bot number id " + prestoConversation.getBotParticipant());

        //cancel typing since we have a message to process.
        EventBus.getDefault().post(clearShowTyping(prestoConversation.getConversationId()));

        final HashMap<String, String> map = new HashMap<>(remoteMessage.getData());
        final String batchId = map.get("batch_id");
        final String fromId;
        // Here the presence of the "from_bot" key decides; "from_user" is used only when that key
        // is absent.
        if (map.containsKey("from_bot")) {
            fromId = map.get("from_bot");
        } else {
            fromId = map.get("from_user");
        }
        final String timestamp = map.get("timestamp");
        final String toId = map.get("to");
        final String type = map.get("type");
        final String messages = map.get("messages");

        final String message_url = map.get("message_url");
        // The URL must be non-empty and match Patterns.WEB_URL; anything else falls back to the
        // inline payload.
        if (message_url != null && !message_url.isEmpty() && Patterns.WEB_URL.matcher(message_url).matches()) {
            Log.i(TAG, "sendNotifWithBotInfo message_url: " + message_url);
            //the message payload is fetched from message_url instead of being sent directly
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(message_url).build();
            final String callbackFromId = fromId;
            // The call is asynchronous, so processMessages then runs on an OkHttp worker thread;
            // on a network failure the batch is only logged and never stored.
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    //TODO errors from net
                    Log.e(TAG, "sendNotifWithBotInfo: failed to fetch message_url " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String fetchedMessages = response.body().string();
                    processMessages(fetchedMessages, batchId, timestamp, callbackFromId, prestoConversation, remoteMessage, destinationUser);
                }
            });
        } else {
            processMessages(messages, batchId, timestamp, fromId, prestoConversation, remoteMessage, destinationUser);
        }
    }

    /**
     * Returns an empty map when there is no "notification" key. Otherwise the key is parsed as
     * JSON, and string resources stand in for a missing title or body. For example, {"title":"Hi"}
     * gives title "Hi", the default body and badge null.
     */
    private HashMap<String, String> processNotification(RemoteMessage remoteMessage) {
        HashMap<String, String> map = new HashMap<>(remoteMessage.getData());
        HashMap<String, String> notificationMap;
        if (!map.containsKey("notification")) {
            notificationMap = new HashMap<>();
        } else {
            notificationMap = new HashMap<>();
            try {
                JSONObject notif = new JSONObject(map.get("notification"));
                String title;
                if (notif.has("title")) {
                    title = notif.getString("title");
                } else {
                    title = getString(R.string.presto_notification_title);
                }

                String body;
                if (notif.has("body")) {
                    body = notif.getString("body");
                } else {
                    body = getString(R.string.presto_notification_body);
                }

                // A missing "badge" yields null, so title and body are still kept.
                String badge = notif.optString("badge", null);


                // The puts come after every read, so a JSON error leaves the map empty rather than
                // partly filled.
                notificationMap.put("title", title);
                notificationMap.put("body", body);
                notificationMap.put("badge", badge);

            } catch (JSONException e) {
                Log.i(TAG, "Couldn't process notification payload.");
            }

        }

        return notificationMap;
    }

    /**
     * Parses the payload into messages, posts a typing-shown event for each show-typing object,
     * and then stores and notifies each message whose id is not yet in the database, so a
     * redelivered message is neither duplicated nor notified twice.
     */
    private void processMessages(String messages, String batchId, String timestamp, String fromId, PrestoConversation prestoConversation, RemoteMessage remoteMessage, String destinationUser) {
        List<PrestoMessage> prestoMessages = MessageFilter.parseMessage(messages, batchId, timestamp, fromId, prestoConversation);
        // A show-typing object shows the typing indicator until the next message clears it.
        for (JSONObject chatMessage : MessageFilter.createChatMessages(messages, fromId)) {
            if ("show-typing".equals(chatMessage.optString("type"))) {
                ShowTypingEvent showTypingEvent = new ShowTypingEvent();
                showTypingEvent.showShowTyping = true;
                showTypingEvent.botOriginName = prestoConversation.getConversationId();
                EventBus.getDefault().post(showTypingEvent);
            }
        }
        Iterator<PrestoMessage> iterator = prestoMessages.iterator();
        // Built once per batch and shared by every notification; an empty map gives a notification
        // with null title and text.
        HashMap<String, String> notificationMap = processNotification(remoteMessage);

        while (iterator.hasNext()) {
            PrestoMessage message = iterator.next();

            I13nUtils.logReceivedConversationMsg(getApplicationContext(), message);
            boolean exists = DatabaseUtil.messageIdExists(getApplicationContext(), message.getMessageId());
            if (!exists) {
                DatabaseUtil.addConversationMessages(this, message, SHA256IDGenerator.getInstance());
                sendConversationNotification(message, notificationMap, destinationUser);
            }
        }
        // Posted after every batch, even when all messages were duplicates.
        EventBus.getDefault().post(new NewMessageEvent(null, null));
    }

    /**
     * The caller passes a conversation id, which matches the id used for typing-shown events.
     */
    private ShowTypingEvent clearShowTyping(String botOriginName) {
        ShowTypingEvent clearTypingEvent = new ShowTypingEvent();
        clearTypingEvent.showShowTyping = false;
        clearTypingEvent.botOriginName = botOriginName;
        return clearTypingEvent;
    }

    /**
     * Notifies only when notifications are enabled, the user is not viewing this conversation, and
     * the signed-in user matches the destination; a null signed-in id passes that last check. The
     * conversation row is then looked up off the main thread.
     */
    private void sendConversationNotification(final PrestoMessage prestoMessage, final HashMap<String, String> notificationMap, final String destinationUser) {
        //We first check if the user want to see the notification, otherwise just dont show it
        if (!AccountUtils.getNotificationStatus(this)) {
            Log.i(TAG, "sendConversationNotification: user disabled notification");
            return;
        }

        //since user is in the conversation progress, we don't notify
        String currentConversationId = AccountUtils.getCurrentConversationId(this);
        if (currentConversationId != null && !currentConversationId.isEmpty() && currentConversationId.equals(prestoMessage.mConversationId)) {
            Log.i(TAG, "sendConversationNotification: User progress is in foreground, we should not notify");
            return;
        }

        String currentYid = AccountUtils.getuserId(this);
        Log.i(TAG, "sendConversationNotification: " + currentYid + " " + destinationUser);
        if (currentYid != null && !currentYid.equals(destinationUser)) {
            Log.i(TAG, "sendConversationNotification: Userid does not match, stopping showing notification");
            return;
        }

        Log.i(TAG, "sendConversationNotification conversationId: " + prestoMessage.mConversationId);

        // The query runs on a new thread, and the cursor is handed to the main thread, where the
        // notification is built.
        Observable.create(new Observable.OnSubscribe<Cursor>() {
            @Override
            public void call(Subscriber<? super Cursor> subscriber) {

                Cursor c = getApplicationContext().getContentResolver().query(
                        PrestoContentProvider.CONTENT_CONVERSATIONS_LIST_URI,
                        null,
                        "conversationId=? AND userId=?",
                        new String[]{prestoMessage.mConversationId, destinationUser},
                        null);

                // A missing or empty result is reported as an error, so no notification is shown,
                // and any cursor is closed here.
                if (c == null || !c.moveToFirst()) {
                    subscriber.onError(new Exception("Conversation Id not found: " + prestoMessage.mConversationId));
                    if (c != null) {
                        c.close();
                    }
                } else {
                    // Read later on the main thread, which closes it.
                    subscriber.onNext(c);
                }
            }
        })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Cursor>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "sendConversationNotification: error on getting conversation " + e.getMessage());
                    }

                    @Override
                    public void onNext(Cursor groupCursor) {

                        // The two intents build a back stack, so leaving the conversation screen
                        // returns to the main activity.
                        Intent chooserIntent = new Intent(PrestoFCMMessagingService.this, PrestoMainActivity.class);
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // Only the first row is read, and the cursor is closed right away because
                        // nothing else owns it.
                        PrestoConversation prestoConversation = PrestoConversation.fromCursor(groupCursor);
                        groupCursor.close();


                        Intent chatIntent = new Intent(PrestoFCMMessagingService.this, PrestoConversationActivity.class);
                        chatIntent.putExtra("conversation", prestoConversation);
                        chatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        Intent[] combinedIntent = {chooserIntent, chatIntent};

                        // Milliseconds of the current day, which always fit in an int; for example
                        // 90,000,000 % 86,400,000 = 3,600,000. Different request codes keep
                        // earlier pending intents from being replaced.
                        int requestcode = (int) (System.currentTimeMillis() % 86400000L);

                        PendingIntent pendingIntent = PendingIntent.getActivities(PrestoFCMMessagingService.this, requestcode, combinedIntent, PendingIntent.FLAG_ONE_SHOT);

                        doSendGroupNotif(prestoMessage, pendingIntent, notificationMap);
                    }
                });


    }

    /**
     * Builds an auto-cancelling notification with the default sound, private lock-screen
     * visibility and the title and body from the notification map.
     */
    private void doSendGroupNotif(final PrestoMessage prestoMessage, PendingIntent pendingIntent, HashMap<String, String> notificationMap) {
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_status_bar)
                .setContentTitle(notificationMap.get("title"))
                .setContentText(notificationMap.get("body"))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The tag is the conversation id and the id is fixed, so a newer message in the same
        // conversation replaces its earlier notification, while other conversations keep theirs.
        notificationManager.notify(prestoMessage.mConversationId, 9009, notificationBuilder.build());
        EventBus.getDefault().post(new NewNotificationEvent());
    }
}
