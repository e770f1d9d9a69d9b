/*
 * Defines the version-9 SQLite schema used by the content provider and opens it through
 * SQLiteOpenHelper. A fresh install gets five tables created. An upgrade from any version below 9
 * drops and recreates the themes, bots and contacts tables, creates all five tables, and then
 * copies rows from the unsuffixed "conversationList" and "messages" tables into the _v9 tables.
 * The migration goes through the PrestoConversation and PrestoMessage model objects: each old row
 * is read into a model object, and that object's content values are written as the new row.
 * Conversations are migrated before messages, and both run inside the single upgrade transaction.
 */
package com.yahoo.presto.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.yahoo.presto.R;
import com.yahoo.presto.data.PrestoConversation;
import com.yahoo.presto.data.PrestoMessage;
import com.yahoo.presto.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class PrestoDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = PrestoDatabaseHelper.class.getSimpleName();

    Context mContext;

    /**
     * AUTOINCREMENT keeps _id rising and never reuses a deleted id. The provider's last-message
     * query relies on this order to break ties between messages with equal creationDate.
     */
    String CREATE_MESSAGES_DB_TABLE=
            " CREATE TABLE messages_v9 (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    " messageId TEXT, " +
                    " userId TEXT NOT NULL, " +
                    " conversationId TEXT NOT NULL, " +
                    " creationDate INTEGER NOT NULL, " +
                    " message TEXT NOT NULL, " +
                    " uniqueCardId TEXT, " +
                    " batchId TEXT, " +
                    " isDraft INTEGER" +
                    ");";

    /* conversation list */
    String CREATE_CONVERSATION_LIST_DB_TABLE =
            " CREATE TABLE conversationList_v9 (" +
                    "conversationId TEXT, " +
                    " userId TEXT, " +
                    " title TEXT, " +
                    " description TEXT, " +
                    " iconUrl TEXT, " +
                    " botParticipants TEXT, " +
                    " participants TEXT, " +
                    " type INTEGER, " +
                    " themeId TEXT, " +
                    " background_url TEXT, " +
                    " header_image_url TEXT, " +
                    " last_read_msg_id TEXT, " +
                    " PRIMARY KEY (conversationId, userId)" +
                    ");";
    
    /**
     * userId is UNIQUE, so inserting a second contact with the same userId through the provider's
     * insertOrThrow throws a constraint exception.
     */
    String CREATE_CONVERSATIONCONTACTS_TABLE_NAME=
            " CREATE TABLE conversationContacts (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "type TEXT, " +
                    "addressBookId INTEGER, " +
                    "userId TEXT UNIQUE, " +
                    "avatar TEXT, " +
                    "first TEXT, " +
                    "last TEXT, " +
                    "phoneNumber TEXT, " +
                    "avatarUrl TEXT" +
                    ");";
    
    /* bot list */
    String CREATE_BOT_LIST_DB_TABLE= " CREATE TABLE bots (" +
                    "botId TEXT PRIMARY KEY, " +
                    " name TEXT, "+
                    " description TEXT, "+
                    " iconUrl TEXT, "+
                    " animatedIconUrl TEXT, "+
                    " iconImg BLOB, "+
                    " bgImageUrl TEXT, "+
                    " headerImgUrl TEXT, "+
                    " headerImg BLOB, "+
                    " themeId TEXT, "+
                    " iconResourceID TEXT, "+
                    " grpEnabled TEXT, "+
                    " home_menu TEXT, "+
                    " live TEXT, "+
                    " galleryScreenShots INTEGER" +
                    ");";


    /**
     * Holds colour and gradient settings per themeId. This table is created and dropped here, but
     * the provider exposes no URI for it.
     */
    String CREATE_THEME_DB_TABLE= " CREATE TABLE themes (" +
                    "themeId TEXT PRIMARY KEY, " +
                    " bgColor TEXT, "+
                    " foregroundColor TEXT, "+
                    " gradientImg TEXT, "+
                    " gradientResourceId TEXT" +
                    ");";

    public PrestoDatabaseHelper(Context context) {

        // Stored under the name "presto_db" at version 9. onUpgrade runs whenever the file on disk
        // has a lower version.
        super(context, "presto_db", null, 9);
        mContext = context;

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each statement is a plain CREATE TABLE, which is safe here because onCreate runs only on
        // a database that has no tables yet.
        db.execSQL(CREATE_THEME_DB_TABLE);
        db.execSQL(CREATE_BOT_LIST_DB_TABLE);
        db.execSQL(CREATE_CONVERSATIONCONTACTS_TABLE_NAME);
        db.execSQL(CREATE_CONVERSATION_LIST_DB_TABLE);
        db.execSQL(CREATE_MESSAGES_DB_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // All work runs in one transaction. If any step throws, the error is logged and the
        // tables created so far are committed, so the database opens at version 9 with the new
        // tables.
        if (oldVersion < 9) {

            // (1) CONVERSATIONS (2) MESSAGES (3) BOTS
            try {
                db.beginTransaction();

                // Drop bot tables db for schema change
                db.execSQL("DROP TABLE IF EXISTS bots");
                db.execSQL("DROP TABLE IF EXISTS themes");

                // Drop conversation contacts for schema change
                db.execSQL("DROP TABLE IF EXISTS conversationContacts");

                // These statements have no IF NOT EXISTS, and messages_v9 and conversationList_v9
                // are not dropped above. If either table already exists, this step throws
                // SQLiteException and jumps to the catch, which skips both migrations.
                db.execSQL(CREATE_THEME_DB_TABLE);
                db.execSQL(CREATE_BOT_LIST_DB_TABLE);
                db.execSQL(CREATE_CONVERSATIONCONTACTS_TABLE_NAME);
                db.execSQL(CREATE_CONVERSATION_LIST_DB_TABLE);
                db.execSQL(CREATE_MESSAGES_DB_TABLE);

                // Both migrations read the unsuffixed "conversationList" and "messages" tables. If
                // either table is missing, the query throws and the remaining migration is skipped.
                migrateConversationTable(db);
                // Runs after the conversation copy, inside the same transaction. It is reached
                // only if every earlier statement succeeded.
                migrateMessagesTable(db);

                db.setTransactionSuccessful();
            } catch (SQLiteException e) {
                Log.e(TAG, "Attempted to alter conversation table failed: " + e.getMessage());
                db.setTransactionSuccessful();
            } catch (NumberFormatException e) {
                Log.e(TAG, "Attempted to alter conversation table failed: " + e.getMessage());
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Loads every row of the old table into a list and then inserts the list into
     * conversationList_v9. If the old table is empty, moveToFirst is false, nothing is inserted
     * and the cursor is simply closed.
     */
    public static void migrateConversationTable(SQLiteDatabase db) {

        List<PrestoConversation> conversationList = new ArrayList<>();
        Cursor cursor = db.query("conversationList", null, null, null, null, null, null);

        if (cursor.moveToFirst()) {
            do {

                // The old title column fills both the second and third constructor arguments. The
                // icon resource is fixed to the default group drawable, and the participant
                // columns are passed through unFlattenStringList.
                PrestoConversation prestoConversation = new PrestoConversation(
                        cursor.getString(cursor.getColumnIndex("conversationId")),
                        cursor.getString(cursor.getColumnIndex("title")),
                        cursor.getString(cursor.getColumnIndex("title")),
                        cursor.getString(cursor.getColumnIndex("iconUrl")),
                        new ArrayList<String>(),
                        R.drawable.ic_group_default,
                        PrestoConversation.unFlattenStringList(cursor.getString(cursor.getColumnIndex("participants"))),
                        PrestoConversation.unFlattenStringList(cursor.getString(cursor.getColumnIndex("botParticipants"))),
                        cursor.getString(cursor.getColumnIndex("userId")),
                        cursor.getInt(cursor.getColumnIndex("type")),
                        "",
                        cursor.getString(cursor.getColumnIndex("header_image_url")));
                // The row's own userId is also passed to addParticipant on top of the stored
                // participant list.
                prestoConversation.addParticipant(cursor.getString(cursor.getColumnIndex("userId")));
                conversationList.add(prestoConversation);
            } while (cursor.moveToNext());


            for(PrestoConversation prestoConversation : conversationList) {
                ContentValues values = PrestoConversation.getContentValues(prestoConversation);

                // SQLiteDatabase.insert returns -1 on a conflict instead of throwing, so a row
                // that repeats a (conversationId, userId) key is skipped and the loop continues.
                // The log line is written either way.
                db.insert("conversationList_v9", null, values);
                Log.i(TAG, "Inserted " + prestoConversation.getConversationId() + " into new database: " + "conversationList_v9");
            }
        }
        cursor.close();
    }

    /**
     * Copies every row of the old messages table into messages_v9, rebuilding the sender and
     * message body as it goes. As with conversations, all rows are read before any are inserted,
     * and an empty table inserts nothing.
     */
    public static void migrateMessagesTable(SQLiteDatabase db) {

        List<PrestoMessage> messagesList = new ArrayList<>();
        Cursor cursor = db.query("messages", null, null, null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                // isOwner is read as text and parsed. A null or non-numeric value throws
                // NumberFormatException, which onUpgrade catches separately.
                int isOwner = Integer.valueOf(cursor.getString(cursor.getColumnIndex("isOwner")));
                String senderUserId = cursor.getString(cursor.getColumnIndex("userId"));
                String message = cursor.getString(cursor.getColumnIndex("message"));
                String messageId = cursor.getString(cursor.getColumnIndex("messageId"));

                // For example, a row with isOwner "0" takes its sender from the old
                // botParticipants column and keeps its message text unchanged. A row with isOwner
                // "1" keeps userId as the sender and has its text rebuilt by buildTextMessage.
                if (isOwner == 0) {// isOwner == 0 --> bot
                    senderUserId = cursor.getString(cursor.getColumnIndex("botParticipants"));
                }
                else {// text message
                    message = PrestoMessage.buildTextMessage(message, senderUserId, messageId).toString();
                }

                // creationDate is read as a string, and the fourth argument is always null.
                // isDraft becomes true only when the stored integer is exactly 1.
                PrestoMessage prestoMessage = new PrestoMessage(
                        message,
                        cursor.getString(cursor.getColumnIndex("creationDate")),
                        senderUserId,
                        null,
                        cursor.getString(cursor.getColumnIndex("conversationId")),
                        cursor.getString(cursor.getColumnIndex("batchId")),
                        messageId,
                        cursor.getInt(cursor.getColumnIndex("isDraft")) == 1
                );

                // Every migrated message gets type 0, whichever branch built its sender and body
                // above.
                prestoMessage.setType(0);
                messagesList.add(prestoMessage);
            } while (cursor.moveToNext());

            for(PrestoMessage prestoMessage : messagesList) {
                ContentValues values = PrestoMessage.getContentValues(prestoMessage);

                // A failed insert returns -1 here rather than throwing, so the remaining messages
                // are still copied.
                db.insert("messages_v9", null, values);
                Log.i(TAG, "Inserted " + prestoMessage.getMessageId() + " into new database: " + "messages_v9");
            }
        }
        cursor.close();
    }
}
