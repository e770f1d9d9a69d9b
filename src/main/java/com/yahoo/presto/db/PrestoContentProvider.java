/*
 * Exposes the app's SQLite tables for messages, conversations, bots and conversation contacts as a
 * content provider. Each entry point runs the URI through one shared static UriMatcher and then
 * acts on the table chosen by the match code. Reads register the request URI on the returned
 * cursor, and successful writes call notifyChange, so observers of those URIs learn of changes.
 * The "lastmessage" URI is handled apart from the rest: a prebuilt join of messages and
 * conversations returns the single newest message of one conversation for one user.
 */
package com.yahoo.presto.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

public class PrestoContentProvider extends ContentProvider implements IPrestoContentProvider {

    protected PrestoDatabaseHelper     dbHelper;
    /**
     * Built once in the static block and shared by every instance. Each message row is joined to
     * the conversation rows with the same conversationId, so a message can appear once per user
     * who holds that conversation.
     */
    private static final SQLiteQueryBuilder sMessagesPerConversationsQueryBuilder;
    static final UriMatcher            uriMatcher;

    static {

        // With NO_MATCH as the root code, any URI not registered below matches -1. That sends
        // query, delete, update and getType to their default branch, and sends insert to its final
        // SQLException.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // "#" matches one numeric path segment and "*" matches any single segment. Match codes 2,
        // 3, 6, 7, 9 and 10 are registered, but of these query serves only 9 and getType only 2.
        uriMatcher.addURI("com.yahoo.presto", "messages",                  1);
        uriMatcher.addURI("com.yahoo.presto", "messages/#",                2);
        uriMatcher.addURI("com.yahoo.presto", "messages/q/*",              3);
        uriMatcher.addURI("com.yahoo.presto", "conversations",             5);
        uriMatcher.addURI("com.yahoo.presto", "conversations/#",           6);
        uriMatcher.addURI("com.yahoo.presto", "conversations/q/*",         7);
        uriMatcher.addURI("com.yahoo.presto", "lastmessage",               4);
        uriMatcher.addURI("com.yahoo.presto", "bots",                      8);
        uriMatcher.addURI("com.yahoo.presto", "bots/#",                    9);
        uriMatcher.addURI("com.yahoo.presto", "bots/q/*",                  10);
        uriMatcher.addURI("com.yahoo.presto", "conversationContacts",      11);
        sMessagesPerConversationsQueryBuilder = new SQLiteQueryBuilder();

        sMessagesPerConversationsQueryBuilder.setTables(
                "messages_v9 LEFT JOIN " +
                        "conversationList_v9" +
                        " ON messages_v9.conversationId" +
                        " = conversationList_v9.conversationId");

    }

    /**
     * Builds the URI that query serves under match code 4, which reads both parameters back. For
     * example, user "u1" and conversation "c7" give the last-message URI plus
     * "?userId=u1&conversationId=c7".
     */
    public static Uri buildLastMessageUri(String userId, String conversationId) {
        return CONTENT_LAST_MESSAGES_URI.buildUpon()
                .appendQueryParameter("userId", userId)
                .appendQueryParameter("conversationId", conversationId)
                .build();
    }

    /**
     * Columns are qualified with their table because messages_v9 and conversationList_v9 both have
     * conversationId and userId, and an unqualified name would be ambiguous in the join.
     * conversationId is taken from the conversation side, and userId from the message side.
     */
    String[] sProjection = new String[] {
            "messages_v9._id",
            "messages_v9.messageId",
            "messages_v9.userId",
            "conversationList_v9.conversationId",
            "messages_v9.creationDate",
            "messages_v9.message",
            "messages_v9.uniqueCardId",
            "messages_v9.batchId",
            "messages_v9.isDraft",
    };

    @Override
    public boolean onCreate() {
        // Constructing the helper does not open the database. SQLiteOpenHelper opens it on the
        // first getReadableDatabase or getWritableDatabase call, and that call is where its
        // onCreate or onUpgrade runs.
        dbHelper = new PrestoDatabaseHelper(getContext());
        return true;
    }

    private String getConversationFromUri(Uri uri) {
        return uri.getQueryParameter("conversationId");
    }

    private String getUserIdFromUri_2(Uri uri) {
        return uri.getQueryParameter("userId");
    }

    /**
     * The uri argument is not used. Grouping and having are passed as null, so only the selection
     * and the sort order (which may carry a LIMIT) shape the result.
     */
    private Cursor getLastMessagesForConversations(Uri uri, String[] sProjection, String selection, String[] selectionArgs, String sortOrder) {
        return sMessagesPerConversationsQueryBuilder.query(dbHelper.getReadableDatabase(),
                sProjection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowID = 0;
        Uri _uri;

        // Each table branch returns the new row's URI only when insertOrThrow gives a positive row
        // id. Any other outcome breaks out to the SQLException at the end.
        switch (uriMatcher.match(uri)) {
            case 1:
                rowID = dbHelper.getWritableDatabase().insertOrThrow("messages_v9", "", values);
                if (rowID > 0) {
                    _uri = ContentUris.withAppendedId(CONTENT_MESSAGES_URI, rowID);
                    getContext().getContentResolver().notifyChange(_uri, null);
                    // A new message can change which message is the latest, so observers of the
                    // last-message URI are notified as well as those of the new row's URI.
                    getContext().getContentResolver().notifyChange(CONTENT_LAST_MESSAGES_URI, null);
                    return _uri;
                }
                break;
            case 5:
                rowID = dbHelper.getWritableDatabase().insertOrThrow("conversationList_v9", "", values);
                if (rowID > 0) {
                    _uri = ContentUris.withAppendedId(CONTENT_CONVERSATIONS_LIST_URI, rowID);
                    getContext().getContentResolver().notifyChange(_uri, null);
                    return _uri;
                }
                break;
            case 8:
                rowID = dbHelper.getWritableDatabase().insertOrThrow("bots", "", values);
                if (rowID > 0) {
                    _uri = ContentUris.withAppendedId(CONTENT_BOTLIST_URI, rowID);
                    getContext().getContentResolver().notifyChange(_uri, null);
                    return _uri;
                }
                break;
            case 11:
                rowID = dbHelper.getWritableDatabase().insertOrThrow("conversationContacts", "", values);
                Log.d("CONVO", "insert() called with: uri = [" + uri + "], values = [" + values + "]");
                if (rowID > 0) {
                    _uri = ContentUris.withAppendedId(CONTENT_CONVERSATIONCONTACTS_URI, rowID);
                    getContext().getContentResolver().notifyChange(_uri, null);
                    return _uri;
                }
                break;
        }
        // Reached for every match code other than 1, 5, 8 and 11, and for a row id that is not
        // positive.
        throw new SQLException("Failed to add a record into " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor c;

        String conversationUri;
        String userId;
        // Only codes 1, 4, 5, 8, 9 and 11 return a cursor. Every other code, including the
        // registered ones, throws IllegalArgumentException.
        switch (uriMatcher.match(uri)) {
            case 1:
                c = dbHelper.getReadableDatabase().query("messages_v9",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);

                break;
            case 4:
                conversationUri = getConversationFromUri(uri);
                userId = getUserIdFromUri_2(uri);

                // This branch ignores the caller's projection, selection, arguments and sort
                // order. It always uses sProjection and a filter built from the URI's query
                // parameters.
                c = getLastMessagesForConversations(uri
                        , sProjection
                        , "conversationList_v9.userId = ?"
                            + " AND conversationList_v9.conversationId = ? "
                        , new String[]{userId, conversationUri}
                        , "messages_v9.creationDate DESC" + ", _id DESC" + " LIMIT 1");
                break;
            case 5:
                c = dbHelper.getReadableDatabase().query("conversationList_v9",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case 8:
                c = dbHelper.getReadableDatabase().query("bots",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case 11:
                c = dbHelper.getReadableDatabase().query("conversationContacts",
                projection,
                selection,
                selectionArgs,
                null,
                null,
                    sortOrder);
                break;
            // The path segment after "bots/" is guaranteed numeric by the "#" pattern, so the
            // string concatenation only ever inserts digits: the row id insert returned.
            case 9:
                c = dbHelper.getReadableDatabase().query("bots",
                        projection,
                        "rowid=" + uri.getPathSegments().get(1),
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
            break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        com.yahoo.presto.utils.Log.d("test", "Uri: " + uri);
        // Registering the exact request URI means a later notifyChange on that URI marks this
        // cursor's content as changed for its observers.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        // Only messages and conversations can be deleted; bots, contacts and every id URI throw.
        switch (uriMatcher.match(uri)) {
            case 1:
                count = dbHelper.getWritableDatabase().delete("messages_v9",
                        selection,
                        selectionArgs);
                break;
            case 5:
                count = dbHelper.getWritableDatabase().delete("conversationList_v9",
                        selection,
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // The request URI itself is notified, not per-row URIs like those insert builds. Nothing
        // is sent when no row matched the selection.
        if (count != 0)
            getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int count = 0;
        // Messages, conversations and bots can be updated; contacts and id URIs throw.
        switch (uriMatcher.match(uri)) {
            case 1:
                count = dbHelper.getWritableDatabase().update("messages_v9",
                        values,
                        selection,
                        selectionArgs);
                break;
            case 5:
                count = dbHelper.getWritableDatabase().update("conversationList_v9",
                        values,
                        selection,
                        selectionArgs);
                break;
            case 8:
                count = dbHelper.getWritableDatabase().update("bots",
                        values,
                        selection,
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (count != 0)
            getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        String _uri = null;

        // Only codes 1, 2, 4, 5, 8 and 11 have a type; any other URI throws, including "bots/#",
        // which query does serve.
        switch (uriMatcher.match(uri)) {
            case 1:
                _uri = "com.yahoo.presto.messages";
                break;
            case 5:
                _uri = "com.yahoo.presto.conversations";
                break;
            case 2:
                _uri = "com.yahoo.presto.messages.id";
                break;
            case 4:
                // The type string is formed by appending the last-message URI's string form to the
                // prefix.
                _uri = "com.yahoo.presto." + CONTENT_LAST_MESSAGES_URI;
                break;
            case 8:
                _uri = "com.yahoo.presto.bots";
                break;
            case 11:
                _uri = "com.yahoo.presto.conversationContacts";
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return _uri;
    }
}
