/*
 * Static helpers for conversations and their messages. They turn a message into chat-list preview
 * text and a timestamp label, and parse server UTC time strings into epoch milliseconds. They also
 * read, update and delete conversation rows through the content provider, where a row is
 * identified by conversationId together with userId. mergeConversations folds an updated copy into
 * an existing conversation in place, and both static date formats are shared by every caller.
 */
package com.yahoo.presto.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.yahoo.presto.bot.BotListManager;
import com.yahoo.presto.bot.MessageFilter;
import com.yahoo.presto.data.PrestoConversation;
import com.yahoo.presto.data.PrestoMessage;
import com.yahoo.presto.db.PrestoContentProvider;
import com.yahoo.presto.networking.NetworkUtil;
import com.yahoo.presto.utils.Log;
import com.yahoo.squidi.DependencyInjectionService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import rx.Observable;

public class ConversationHelper {

    private static String TAG = ConversationHelper.class.getSimpleName();
    /**
     * The trailing Z is matched as a literal, so convertTimeString sets this format's zone to UTC
     * before each parse.
     */
    private static SimpleDateFormat utcFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    /**
     * No zone is set on this format, so dates come out in the device's default time zone.
     */
    private static SimpleDateFormat pstDayFormat =
            new SimpleDateFormat("MM/dd/yyyy");

    /**
     * Preview text by message type: 1 gives the extracted text, or the placeholder when extraction
     * returns null; 2, 3 and 6 give one camera emoji, which is two chars as a surrogate pair; 5
     * gives "carousel"; any other type gives the error text.
     */
    public static String getMessageStringForChatHistory(PrestoMessage prestoMessage) {
        String messageString;

        switch (prestoMessage.getMessageType()) {
            case 1:
                messageString = MessageFilter.extractPrestoTextData(prestoMessage);
                if (messageString == null) {
                    messageString = "(No messages yet!)";
                }
                break;
            case 2:
            case 3:
            case 6:
                // Camera icon
                messageString = new String(Character.toChars(0x1F4F7));
                break;
            case 5:
                messageString = "carousel";
                break;
            default:
                messageString = "Error retrieving last message.";
                break;
        }

        return messageString;
    }

    public static String getMessageTimeStampString(PrestoMessage prestoMessage) {
        String timeStampString;
        try {
            Date previousMessageDate = new Date(prestoMessage.mTimeStampUTCMillis);
            // Messages under 60,000 ms old read "Now": one sent 30 s ago shows "Now", while one
            // sent 2 minutes ago shows its day as MM/dd/yyyy. A timestamp ahead of the device
            // clock gives a negative difference and also reads "Now".
            if (System.currentTimeMillis() - prestoMessage.mTimeStampUTCMillis < 60*1000) {
                timeStampString = "Now";
            } else {
                timeStampString = pstDayFormat.format(previousMessageDate);
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "Error parsing time stamp format.");
            timeStampString = "";
        }

        return timeStampString;
    }


    /**
     * Returns the parsed instant as decimal epoch milliseconds; for example, 1.5 s after the epoch
     * gives "1500". Any exception from parsing is logged and turned into null, so callers must
     * check for null.
     */
    public static String convertTimeString(String timeUTCStampString) {
        String timestampString;
        try {
            utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date parsedDate = utcFormat.parse(timeUTCStampString);
            long timestamp = parsedDate.getTime();
            timestampString =  String.valueOf(timestamp);

        } catch (Exception e) {
            Log.e(TAG, "Error parsing time stamp information.");
            timestampString = null;
        }
        return timestampString;
    }

    /**
     * Does nothing unless both ids are non-null. Removes the user's conversation row and every
     * message of that conversation, then resets the first-run preferences for the pair.
     */
    public static void deleteConversationFromUser(Context context,
                                           String yid,
                                           String conversationId) {
        if (conversationId != null && yid != null) {

            int conversationsDeleted = context.getContentResolver().delete(
                    PrestoContentProvider.CONTENT_CONVERSATIONS_LIST_URI,
                    "userId=? AND conversationId=?",
                    new String[] {yid, conversationId});

            // A message's userId is its sender, so the conversation's messages go by its id.
            int messagesDeleted = context.getContentResolver().delete(
                    PrestoContentProvider.CONTENT_MESSAGES_URI,
                    "conversationId=?",
                    new String[] {conversationId});

            // Logged only when both deletes removed rows; a conversation with no stored messages
            // is still deleted, just not logged.
            if (conversationsDeleted > 0 && messagesDeleted > 0) {
                Log.i(TAG, "Conversation from user " + yid + " deleted: " + conversationId);
            }

            // Special Case: Deleting a Conversation requires deleting existing First Run
            // preferences, meaning first run wizard should be enabled.
            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(context);
            // Keys are the prefix followed directly by yid and conversationId with no separator;
            // the retry key appends number_of_retries to the new-user key.
            String firstRunCheckString = "first_run_"+yid+conversationId;
            String newUserCheckString = "new_user_loop" + yid+conversationId;

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(newUserCheckString + "number_of_retries", 1);
            editor.putBoolean(newUserCheckString, true);
            // remove and apply act on the same editor, so this one apply also commits the retry
            // count and the new-user flag.
            editor.remove(firstRunCheckString).apply();
        }
    }

    public static PrestoConversation getConversationByYid(Context context,
                                                         String conversationId,
                                                         String yid) {
        PrestoConversation conversation = null;
        Cursor cursor = context.getContentResolver().query(
                PrestoContentProvider.CONTENT_CONVERSATIONS_LIST_URI,
                null,
                "conversationId=? AND userId=?",
                new String[]{conversationId, yid},
                null
        );

        // An empty result is closed here and treated as no conversation; a cursor with rows is
        // closed after fromCursor.
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) {
                cursor.close();
            }
            // Nulling the cursor lets the next check cover both no cursor and no rows, so null is
            // returned in either case; only the first row is read.
            cursor = null;
        }

        if (cursor != null) {
            conversation = PrestoConversation.fromCursor(cursor);
            cursor.close();
        }
        return conversation;
    }

    /**
     * The current user's conversation with this id. When there is none, a new conversation with
     * the bot of that id (the id of a conversation with a bot before the server gave it its own);
     * never null.
     */
    public static PrestoConversation getConversationId(Context context, String id) {
        String yid = AccountUtils.getuserId(context);
        // With no id or no signed-in user, the lookup is skipped and a fresh, unsaved conversation
        // is built, whose user id may then be null.
        PrestoConversation conversation = id == null || yid == null ? null : getConversationByYid(context, id, yid);
        if (conversation == null) {
            conversation = new PrestoConversation().initializeConversationWithBot(BotListManager.getBotInfo(context, id));
            conversation.setConversationId(id);
            conversation.setUserId(yid);
        }
        return conversation;
    }

    /**
     * The user's own conversation with the bot (no other people in it), or null.
     */
    public static PrestoConversation getOneOnOneConversation(Context context, String botId, String yid) {
        PrestoConversation found = null;
        // Null botId or yid returns null without querying. Otherwise the user's rows are read in
        // order, the loop stops at the first match, and the cursor is closed either way.
        if (botId != null && yid != null) {
            Cursor cursor = context.getContentResolver().query(
                    PrestoContentProvider.CONTENT_CONVERSATIONS_LIST_URI, null, "userId=?", new String[]{yid}, null);
            if (cursor != null) {
                while (found == null && cursor.moveToNext()) {
                    PrestoConversation conversation = PrestoConversation.fromCursor(cursor);
                    if (conversation.botParticipants.contains(botId) && !conversation.hasParticipants()) {
                        found = conversation;
                    }
                }
                cursor.close();
            }
        }
        return found;
    }

    /**
     * A new conversation of the current user, for the caller to fill with the bot
     * (initializeConversationWithBot); null without a bot id.
     */
    public static PrestoConversation createNewConversation(Context context, String botId) {
        // The returned conversation has only its user id set, with no conversation id yet.
        if (botId == null || botId.isEmpty()) {
            return null;
        }
        PrestoConversation conversation = new PrestoConversation();
        conversation.setUserId(AccountUtils.getuserId(context));
        return conversation;
    }

    /**
     * Asks the app server for a new conversation with the conversation's bot; emits its id.
     */
    public static Observable<String> getConversationIdFromServer(PrestoConversation conversation) {
        return NetworkUtil.createConversation(conversation, DependencyInjectionService.getInstance(Context.class));
    }

    /**
     * Day and time of the message, in the device's time zone, e.g. "03/14/2017 9:26 PM".
     */
    public static String getTimeStampStringWithTime(long utcMillis) {
        // A new format is made on each call, using the device's default zone and 12-hour time with
        // AM/PM.
        return new SimpleDateFormat("MM/dd/yyyy h:mm a").format(new Date(utcMillis));
    }

    public static int updateConversation(Context context, PrestoConversation prestoConversation, String yid) {
        ContentValues values = PrestoConversation.getContentValues(prestoConversation);

        // Changes only an existing row matching the conversation's own id and the given user, and
        // never inserts; the return is the count of rows changed, so 0 means no row matched.
        int rows = context.getContentResolver().update(
                PrestoContentProvider.CONTENT_CONVERSATIONS_LIST_URI, values,
                "conversationId=? AND userId=?",
                new String[]{prestoConversation.conversationId, yid}
        );

        return rows;
    }

    public static void mergeConversations(PrestoConversation prestoConversation,
                                    PrestoConversation updatedPrestoConversation) {
        // A mismatch is logged and the target is left unchanged.
        if (!prestoConversation.conversationId.equals(updatedPrestoConversation.conversationId)) {
            Log.e(TAG, "Merging different conversations not allowed: " +
                    prestoConversation.conversationId + " and " +
                    updatedPrestoConversation.conversationId);
            return;
        }

        // Title, description, icon URL, bot participants and parameters are checked with isEmpty
        // only, so the update must have them non-null; empty values keep the old ones.
        if (!updatedPrestoConversation.title.isEmpty()) {
            prestoConversation.title = updatedPrestoConversation.title;
        }

        if (!updatedPrestoConversation.description.isEmpty()) {
            prestoConversation.description = updatedPrestoConversation.description;
        }

        if (!updatedPrestoConversation.iconUrl.isEmpty()) {
            prestoConversation.iconUrl = updatedPrestoConversation.iconUrl;
        }

        if (!updatedPrestoConversation.botParticipants.isEmpty()) {
            // removeAll before addAll keeps entries that only the old collection has and avoids
            // duplicating shared ones: old [a, b] with update [b, c] ends holding a, b and c once
            // each.
            prestoConversation.botParticipants.removeAll(updatedPrestoConversation.botParticipants);
            prestoConversation.botParticipants.addAll(updatedPrestoConversation.botParticipants);
        }

        if (!updatedPrestoConversation.parameters.isEmpty()) {
            prestoConversation.parameters.removeAll(updatedPrestoConversation.parameters);
            prestoConversation.parameters.addAll(updatedPrestoConversation.parameters);
        }

        // Icon resource id and type are taken only when positive, so 0 in the update keeps the old
        // value.
        if (updatedPrestoConversation.iconResourceID > 0) {
            prestoConversation.iconResourceID = updatedPrestoConversation.iconResourceID;
        }

        if (updatedPrestoConversation.participants != null && !updatedPrestoConversation.participants.isEmpty()) {
            prestoConversation.participants.removeAll(updatedPrestoConversation.participants);
            prestoConversation.participants.addAll(updatedPrestoConversation.participants);
        }

        if (updatedPrestoConversation.type > 0) {
            prestoConversation.type = updatedPrestoConversation.type;
        }

        if (updatedPrestoConversation.themeId != null && !updatedPrestoConversation.themeId.isEmpty()) {
            prestoConversation.themeId = updatedPrestoConversation.themeId;
        }

        // Copied unconditionally, so an update whose isLive is false turns a live conversation
        // off.
        prestoConversation.isLive = updatedPrestoConversation.isLive;

        if (updatedPrestoConversation.headerImageUrl != null &&  !updatedPrestoConversation.headerImageUrl.isEmpty()) {
            prestoConversation.headerImageUrl = updatedPrestoConversation.headerImageUrl;
        }

        // The home menu merges the same way; a null or empty menu in the update leaves the old one
        // alone.
        if (updatedPrestoConversation.homeMenu != null && !updatedPrestoConversation.homeMenu.isEmpty()) {
            prestoConversation.homeMenu.removeAll(updatedPrestoConversation.homeMenu);
            prestoConversation.homeMenu.addAll(updatedPrestoConversation.homeMenu);
        }

    }
}
