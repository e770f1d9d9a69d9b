/*
 * Reads a server reply with Android's streaming JsonReader into a PrestoMessageResponse. The reply
 * is a top-level object with batch_id, timestamp and a messages array, and each element of that
 * array is an object with type, text and msg_id. Fields with other names are logged and skipped,
 * so extra keys from the server do not stop the parse.
 */
package com.yahoo.presto.data;

import android.util.JsonReader;
import android.util.JsonToken;

import com.yahoo.presto.utils.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class PrestoMessageResponseParser {

    static String KEY_MESSAGE_RESPONSE_BATCH_ID = "batch_id";
    static String KEY_MESSAGE_RESPONSE_TIMESTAMP = "timestamp";
    static String KEY_MESSAGE_RESPONSE_MESSAGES = "messages";

    static String KEY_MESSAGE_RESPONSE_TYPE = "type";
    static String KEY_MESSAGE_RESPONSE_TEXT = "text";
    static String KEY_MESSAGE_RESPONSE_MESSAGEID = "msg_id";

    static String TAG = PrestoMessageResponseParser.class.getSimpleName();

    /**
     * Closes the reader whether parsing succeeds or throws, so callers must not reuse it
     * afterwards.
     */
    public static PrestoMessageResponse parse(JsonReader reader) throws IOException {
        try {
            return readPrestoMessageResponse(reader);
        } finally {
            reader.close();
        }
    }

    private static PrestoMessageResponse readPrestoMessageResponse(JsonReader reader) throws IOException {
        String batchID = null;
        String timestamp = null;
        List<PrestoMessagePortion> prestoMessageList = null;

        reader.beginObject();
        while(reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals(KEY_MESSAGE_RESPONSE_BATCH_ID)) {
                batchID = reader.nextString();
            } else if (name.equals(KEY_MESSAGE_RESPONSE_TIMESTAMP)) {
                timestamp = reader.nextString();
            } else if (name.equals(KEY_MESSAGE_RESPONSE_MESSAGES) && reader.peek()!= JsonToken.NULL) {
                prestoMessageList = readPrestoMessageArray(reader);
            } else {
                Log.i(TAG, "Unknown JSON field: " + name);
                reader.skipValue();
            }
        }
        // Any of the three fields absent from the reply is passed on as null.
        return new PrestoMessageResponse(batchID, timestamp, prestoMessageList);
    }

    private static List<PrestoMessagePortion> readPrestoMessageArray(JsonReader reader) throws IOException {
        List<PrestoMessagePortion> prestoMessages  = new ArrayList<>();

        // An empty array gives an empty list rather than null.
        reader.beginArray();
        while (reader.hasNext()) {
            prestoMessages.add(readMessage(reader));
        }
        reader.endArray();
        return prestoMessages;
    }

    /**
     * Each field stays null when the object omits it; fields with other names are skipped.
     */
    private static PrestoMessagePortion readMessage(JsonReader reader) throws IOException {
        String type = null;
        String text = null;
        String messageID = null;

        reader.beginObject();
        while(reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals(KEY_MESSAGE_RESPONSE_TYPE)) {
                type = reader.nextString();
            } else if (name.equals(KEY_MESSAGE_RESPONSE_TEXT)) {
                text = reader.nextString();
            } else if (name.equals(KEY_MESSAGE_RESPONSE_MESSAGEID)) {
                messageID = reader.nextString();
            } else {
                Log.e(TAG, "Unknown JSON field: " + reader.peek());
                reader.skipValue();
            }
        }
        reader.endObject();

        return new PrestoMessagePortion(type, text, messageID);
    }
}
