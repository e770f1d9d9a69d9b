package com.yahoo.presto.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.widget.Toast;

import com.yahoo.presto.data.PrestoBotInfo;
import com.yahoo.presto.data.PrestoContact;
import com.yahoo.presto.data.PrestoConversation;
import com.yahoo.presto.data.PrestoMessage;
import com.yahoo.presto.data.PrestoMessageCache;
import com.yahoo.presto.networking.NetworkUtil;
import com.yahoo.presto.utils.ConversationHelper;
import com.yahoo.presto.utils.Log;
import com.yahoo.presto.utils.MessageIDGenerator;
import com.yahoo.squidi.DependencyInjectionService;

import java.util.ArrayList;
import java.util.Vector;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The class handles database operations.
 */
public class DatabaseUtil {

    private static final String TAG = "PrestoDU";
    private static final String WHERE_MESSAGE_ID_EQUAL = "messageId=?";
    private static final String WHERE_BOT_ID_EQUAL = "botId=?";
    private static final String WHERE_CONVERSATION_ID_EQUAL = "conversationId=?";
    private static final String WHERE_CONVERSATION_AND_USER_ID_EQUAL = "conversationId=? AND userId=?";
    private static final String WHERE_USER_ID_EQUAL = "userId=?";

    /**
     * This method inserts a new channel (conversation) in database.
     * @param context    Context
     * @param conversation PrestoConversation object
     * @param silent     If true, no logs or toast messages about the result will be shown.
     */
    public static void addConversation(final Context context, final PrestoConversation conversation, final boolean silent) {
        try {
            Uri uri = context.getApplicationContext().getContentResolver().insert(
                    PrestoContentProvider.CONTENT_CONVERSATIONS_LIST_URI,
                    PrestoConversation.getContentValues(conversation)
            );

            if (!silent) {
                Log.d(TAG, "inserted uri: " + uri);
                Log.i(TAG, "addConversation: conversation id " + conversation.getConversationId());
                Toast.makeText(context, "Successfully created channel", Toast.LENGTH_SHORT).show();
            }

        } catch (SQLException e) {
            if (!silent) {
                Toast.makeText(context, "Failed to create channel", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * This method adds the conversation message. If the message is owned by the current user,
     * it is also sent to the server.
     * @param context    Context
     * @param message PrestoMessage object
     * @param messageIDGenerator message id generator
     */
    public static void addConversationMessages(final Context context, final PrestoMessage message, MessageIDGenerator messageIDGenerator) {
        // The insert runs on a new thread and the results are observed on the main thread, so the
        // toast-free network send below starts from the UI thread.
        insertMessageAsync(context, message, messageIDGenerator)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<PrestoMessage>() {
            @Override
            public void onCompleted() {
                // Logged at error level although completion is not an error path.
                Log.e(TAG, "onCompleted, update message with messageId, batchId.");
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "onError: " + e.getMessage());
            }

            @Override
            public void onNext(PrestoMessage message) {
                Log.d("PrestoDU", "Inserted Message into db: " + message);
                // Only messages owned by the current user are sent to the server; incoming
                // messages are only stored.
                if (message.isOwner(context)) {
                    PrestoConversation prestoConversation = ConversationHelper.getConversationId(context, message.getConversationId());
                    NetworkUtil.sendConversationMessage(message, prestoConversation);
                }
            }
        });
    }

    /**
     * This method inserts the PrestoMessage into database asynchronously
     * @param context context
     * @param message PrestoMessage message
     */
    public static Observable<PrestoMessage> insertMessageAsync(final Context context, final PrestoMessage message, MessageIDGenerator messageIDGenerator) {

        final PrestoMessageCache cache = DependencyInjectionService.getInstance(PrestoMessageCache.class);

        return Observable.create(new Observable.OnSubscribe<PrestoMessage>() {
            @Override
            public void call(Subscriber<? super PrestoMessage> subscriber) {
                // Runs on whatever thread subscribes; callers must subscribe off the main thread.
                Uri uri = context.getContentResolver().insert(PrestoContentProvider.CONTENT_MESSAGES_URI, PrestoMessage.getContentValues(message));
                // The row id from the returned URI becomes the internal id that
                // updateMessageIdAsync later matches on via "_id".
                message.setInternalId(ContentUris.parseId(uri));
                // onNext fires before the message is cached, so the subscriber may run before the
                // cache holds it. onCompleted follows once the message is cached.
                subscriber.onNext(message);
                cache.putMessage(message);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * This method updates conversation without notifying handlers
     * @param context Context
     * @param conversation conversation object that needs to be updated in database
     */
    public static void silentUpdateConversation(Context context, PrestoConversation conversation) {
        try {
            String mSelectionClause = WHERE_CONVERSATION_AND_USER_ID_EQUAL;
            String[] mSelectionArgs = {String.valueOf(conversation.getConversationId()), String.valueOf(conversation.getUserId())};
            // Matches on both conversation and user id, so the same conversation id stored for
            // another user is left unchanged.
            long rowCount = context.getApplicationContext().getContentResolver().update(PrestoContentProvider.CONTENT_CONVERSATIONS_LIST_URI, PrestoConversation.getContentValues(conversation), mSelectionClause, mSelectionArgs);
            Log.d(TAG, "silentUpdateConversation: number of rows updated " + rowCount);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }


    /**
     * This method inserts the conversation into the database without showing toast messages.
     * @param   context             Context
     * @param   conversation        PrestoConversation
     */
    public static void silentAddConversation(Context context, PrestoConversation conversation) {
        try {
            Uri uri = context.getApplicationContext().getContentResolver().insert(
                    PrestoContentProvider.CONTENT_CONVERSATIONS_LIST_URI,
                    PrestoConversation.getContentValues(conversation)
            );

            Log.d(TAG, "inserted uri: " + uri);
            Log.i(TAG, "addConversation: conversation id " + conversation.getConversationId());

        } catch (SQLException e) {
            // this is silent no toast message
        }
    }

    /**
     * Method that updates the message in Messages database, matched by its internal id (_id),
     * and puts it into the message cache.
     * @param   context         Context
     * @param   prestoMessage   message to be updated
     */
    public static void updateMessageIdAsync(final Context context, final PrestoMessage prestoMessage) {
        // Matches by internal row id because the server-assigned messageId may not be stored yet.
        String mSelectionClause = "_id=?";
        String[] mSelectionArgs = { String.valueOf(prestoMessage.getInternalId()) };

        int rowsUpdated = context.getContentResolver().update(PrestoContentProvider.CONTENT_MESSAGES_URI, PrestoMessage.getContentValues(prestoMessage), mSelectionClause, mSelectionArgs);

        // Zero rows means no row had this internal id; the message is still cached below.
        if (rowsUpdated == 0) {
            Log.e(TAG, "No rows updated after getting message response from server (Message is still in draft).");
        }

        PrestoMessageCache cache = DependencyInjectionService.getInstance(PrestoMessageCache.class);
        if (cache != null) {
            cache.putMessage(prestoMessage);
        }
    }



    /**
     * This method inserts list of bots info into database.
     *
     * @param   context         Context
     * @param   bots       list of bots to be inserted in the database
     * @return  number of records inserted in the database
     */
    public static int addBotInfoBulk(Context context, PrestoBotInfo[] bots) {
        int insertCounter = 0;
        // An empty array skips the resolver entirely and returns 0.
        if (bots.length > 0) {
            Vector<ContentValues> cVVector = new Vector<>(bots.length);
            for (PrestoBotInfo bot : bots) {
                ContentValues botValues = PrestoBotInfo.getContentValues(bot);
                cVVector.add(botValues);
            }

            ContentValues[] cvArray = new ContentValues[cVVector.size()];
            cVVector.toArray(cvArray);

            if (cvArray.length > 0) {
                insertCounter = context.getContentResolver().bulkInsert(IPrestoContentProvider.CONTENT_BOTLIST_URI, cvArray);
                // Observers are notified even when the bulk insert added no rows.
                context.getContentResolver().notifyChange(IPrestoContentProvider.CONTENT_BOTLIST_URI, null);
            }
        }
        return insertCounter;
    }

    /**
     * This method fetches the bot list from the database
     *
     * @param   context         Context
     * @return                  The list of bots from database
     */
    public static PrestoBotInfo[] getAllBots(Context context) {

        PrestoBotInfo[] prestoBotInfos;
        Cursor cursor = context.getContentResolver().query(IPrestoContentProvider.CONTENT_BOTLIST_URI, null, null, null, null);

        // moveToFirst also guards an empty result, which falls through to an empty array.
        if (cursor != null && cursor.moveToFirst()) {

            ArrayList<PrestoBotInfo> visibleBotInfos = new ArrayList<>(cursor.getCount());

            do {
                PrestoBotInfo prestoBotInfo = PrestoBotInfo.fromCursor(cursor);
                visibleBotInfos.add(prestoBotInfo);
            } while (cursor.moveToNext());
            cursor.close();
            prestoBotInfos = visibleBotInfos.toArray(new PrestoBotInfo[0]);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            prestoBotInfos = new PrestoBotInfo[0];
        }
        return prestoBotInfos;
    }

    /**
     * This method checks if bot exists in database or not
     *
     * @param   context         Context
     * @param   botId           Bot's id
     * @return  TRUE if exists, otherwise FALSE
     */
    public static boolean hasBotInfo(Context context, String botId) {
        boolean hasBotInfo = false;

        Cursor cursor = context.getContentResolver().query(IPrestoContentProvider.CONTENT_BOTLIST_URI,
                null,
                WHERE_BOT_ID_EQUAL,
                new String[]{botId},
                null);

        // Only existence matters; the row itself is not read.
        if (cursor != null && cursor.moveToFirst()) {
            hasBotInfo = true;
        }

        if (cursor != null) {
            cursor.close();
        }

        return hasBotInfo;
    }

    /**
     * This method fetches the bot info from the database
     *
     * @param   context         Context
     * @param   botId           Bot's id
     * @return  PrestoBotInfo object having information of bot
     */
    public static PrestoBotInfo getBotInfo(Context context, String botId) {
        PrestoBotInfo mPrestoBotInfo = null;

        Cursor cursor = context.getContentResolver().query(IPrestoContentProvider.CONTENT_BOTLIST_URI,
                null,
                WHERE_BOT_ID_EQUAL,
            new String[]{botId},
                null);

        if (cursor != null && cursor.moveToFirst()) {
            mPrestoBotInfo = PrestoBotInfo.fromCursor(cursor);
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            mPrestoBotInfo = null;
        }

        return mPrestoBotInfo;
    }

    /**
     * This method inserts the bot info into database.
     * @param   context         Context
     * @param   botInfo         botInfo
     */
    public static void addBotInfo(Context context, PrestoBotInfo botInfo) {
        if (context != null && botInfo != null){
            Uri uri = context.getContentResolver().insert(IPrestoContentProvider.CONTENT_BOTLIST_URI, PrestoBotInfo.getContentValues(botInfo));
            // Observers are notified only when the insert returned a positive row id.
            if (ContentUris.parseId(uri) > 0){
                context.getContentResolver().notifyChange(IPrestoContentProvider.CONTENT_BOTLIST_URI, null);
            }
        }
    }

    /**
     * This method checks whether a message with the given messageId exists in the database
     *
     * @param   context         Context
     * @param   messageId       MessageId
     * @return  TRUE if a message with the given messageId exists, otherwise FALSE
     */
    public static boolean messageIdExists(Context context, String messageId) {
        boolean messageExists = false;

        // check for messageId in messages table. If not find, return false.
        String mSelectionClause = WHERE_MESSAGE_ID_EQUAL;
        // String.valueOf turns a null id into the text "null" rather than failing.
        String[] mSelectionArgs = {String.valueOf(messageId)};
        Cursor c = context.getApplicationContext().getContentResolver().query(PrestoContentProvider.CONTENT_MESSAGES_URI, null, mSelectionClause, mSelectionArgs, null);

        if (c != null && c.getCount() > 0) {
            messageExists = true;
        }

        if (c != null) {
            c.close();
        }

        return messageExists;
    }

    /**
     * This method inserts the contact info into database.
     * @param   context         Context
     * @param   contact         Contact information of the user
     */
    public static void addContactToDatabase(Context context, PrestoContact contact) {
        if (context != null && contact != null){
            Uri uri = context.getContentResolver().insert(PrestoContentProvider.CONTENT_CONVERSATIONCONTACTS_URI, PrestoContact.getContentValues(contact));
            if (ContentUris.parseId(uri) > 0){
                context.getContentResolver().notifyChange(PrestoContentProvider.CONTENT_CONVERSATIONCONTACTS_URI, null);
            }
        }
    }

    /**
     * This method checks if contact exists in database or not
     *
     * @param   context         Context
     * @param   yid             Contact's yid
     * @return  TRUE if exists, otherwise FALSE
     */
    public static boolean hasConversationContact(Context context, String yid) {
        boolean hasConversationContact = false;

        String selectionClause = WHERE_USER_ID_EQUAL;
        String[] selectionArgs = new String[]{ yid };

        Cursor cursor = context.getContentResolver().query(PrestoContentProvider.CONTENT_CONVERSATIONCONTACTS_URI,
                PrestoContact.CONVERSATION_CONTACT_COLUMNS,
                selectionClause,
                selectionArgs,
                null);

        if (cursor != null && cursor.moveToFirst()) {
            hasConversationContact = true;
        }

        if (cursor != null) {
            cursor.close();
        }

        return hasConversationContact;
    }

    /**
     * This method fetches the contact info from the database
     *
     * @param   context         Context
     * @param   yid           Contact's yid
     * @return  PrestoContact object having information of contact
     */
    public static PrestoContact getConversationContact(Context context, String yid) {
        PrestoContact mPrestoContact = null;

        String selectionClause = WHERE_USER_ID_EQUAL;
        String[] selectionArgs = new String[]{ yid };

        Cursor cursor = context.getContentResolver().query(PrestoContentProvider.CONTENT_CONVERSATIONCONTACTS_URI,
                PrestoContact.CONVERSATION_CONTACT_COLUMNS,
                selectionClause,
                selectionArgs,
                null);
        // The cursor position is set before the count check so fromCursor reads the first row.
        if (cursor != null) {
            cursor.moveToFirst();
        }

        if (cursor != null && cursor.getCount() > 0) {
            mPrestoContact = PrestoContact.fromCursor(cursor);
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            mPrestoContact = null;
        }

        return mPrestoContact;
    }

    /**
     * This method updates the last_read_msg_id in conversation list table.
     *
     * @param   context             Context
     * @param   conversationId      channel id
     * @param   lastReadMsgId       messageId of the message that is to be marked as read
     * @return  number of rows updated in the table, or -1 if nothing was updated
     */
    public static long updateLastReadMsgId(Context context, String conversationId, String lastReadMsgId) {
        // -1 signals that the arguments were null or the update threw; 0 means no matching
        // conversation.
        long rowCount = -1;
        if (context != null && conversationId != null && lastReadMsgId != null) {

            // Matches on conversation id only, so every user's row for that conversation is
            // updated.
            String mSelectionClause = WHERE_CONVERSATION_ID_EQUAL;
            String[] mSelectionArgs = {String.valueOf(conversationId)};

            ContentValues cv = new ContentValues();
            cv.put("last_read_msg_id", lastReadMsgId);


            try {
                rowCount = context.getContentResolver().update(PrestoContentProvider.CONTENT_CONVERSATIONS_LIST_URI, cv, mSelectionClause, mSelectionArgs);
            } catch (SQLException sqlEx) {
                Log.e(TAG, "Error while updating last read message id: " + sqlEx.getMessage());
            }
        }
        return rowCount;
    }

    /**
     * This method gets the last_read_msg_id from conversation list table.
     * @param   context                 Context
     * @param   userId                  userId
     * @param   conversationId          channel id
     * @return  lastReadMsgId messages id of last read message for the conversation
     */
    public static String getLastReadMsgId(Context context, String userId, String conversationId) {
        String lastMsgId = null;
        if (context != null && userId != null && conversationId != null) {
            Cursor conversationCursor = context.getContentResolver().query(PrestoContentProvider.CONTENT_CONVERSATIONS_LIST_URI, null,
                    WHERE_CONVERSATION_AND_USER_ID_EQUAL,
                    new String[]{conversationId, userId}, null);

            if (conversationCursor != null && conversationCursor.moveToFirst()) {
                // Returns the stored value of the first matching row; null if no row matches.
                lastMsgId = conversationCursor.getString(conversationCursor.getColumnIndex("last_read_msg_id"));
                conversationCursor.close();
            } else {
                if (conversationCursor != null) {
                    conversationCursor.close();
                }
            }
        }
        return lastMsgId;
    }

    /**
     * This method updates the bot info in the database.
     * @param   context         Context
     * @param   botInfo         bot to be updated in the database.
     * @return  number of record updated in the database
     */
    public static int updateBotInfo(Context context, PrestoBotInfo botInfo){
        ContentValues cv = PrestoBotInfo.getContentValues(botInfo);
        // Rows are matched by bot id, so a bot not yet stored is not inserted here; returns 0.
        int rowsUpdated = context.getContentResolver().update(PrestoContentProvider.CONTENT_BOTLIST_URI, cv, WHERE_BOT_ID_EQUAL, new String[]{botInfo.getBotId()});
        return rowsUpdated;
    }
}
