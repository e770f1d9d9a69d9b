/*
 * Represents one chat message: its raw text, usually a JSON object, plus sender, conversation,
 * batch, timestamp and draft flag. Each constructor path with raw text runs parse. parse turns the
 * JSON "type" into an integer through MESSAGE_TYPE_MAP and takes the message id and suggested
 * responses from the "presto_data" object. fromCursor builds messages from rows, checking the
 * shared PrestoMessageCache first; fromProjectionCursor reads rows by column position.
 * getContentValues writes messages back, storing the raw text so the parsed parts are rebuilt on
 * load. After sending, mergeMessageFromResponse copies the server-assigned id, time and batch onto
 * the local copy.
 */
package com.yahoo.presto.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;

import com.yahoo.presto.utils.AccountUtils;
import com.yahoo.presto.utils.ConversationHelper;
import com.yahoo.presto.utils.Log;
import com.yahoo.squidi.DependencyInjectionService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data structure representation of a message sent between the user and the server
 */
public class PrestoMessage {
    private static final String TAG = PrestoMessage.class.getSimpleName();

    /**
     * Keys are raw "type" strings. null and "" map to the same value as "text", so a JSON message
     * without a type is treated as text.
     */
    private static final Map<String, Integer> MESSAGE_TYPE_MAP = new HashMap<String, Integer>();

    static {
        MESSAGE_TYPE_MAP.put(null, 1);
        MESSAGE_TYPE_MAP.put("", 1);
        MESSAGE_TYPE_MAP.put("text", 1);
        MESSAGE_TYPE_MAP.put("image", 2);
        MESSAGE_TYPE_MAP.put("gif", 3);
        MESSAGE_TYPE_MAP.put("carousel", 5);
        MESSAGE_TYPE_MAP.put("card", 6);
        MESSAGE_TYPE_MAP.put("video", 4);
        MESSAGE_TYPE_MAP.put("GROUP_MEMBER_ADDED", 7);
        MESSAGE_TYPE_MAP.put("GROUP_MEMBER_LEFT", 8);
        MESSAGE_TYPE_MAP.put("GROUP_MEMBER_REMOVED", 10);
        MESSAGE_TYPE_MAP.put("GROUP_INFO_UPDATED", 9);


    }

    public final String mConversationId;
    public String mMessageId;

    public JSONObject mLocation;
    public long mTimeStampUTCMillis;
    public String mSenderUserId;
    public String mBatchId;
    public String mBotOriginName; // the name of bot who created (if any)
    public String senderDisplayName;
    private long _id;

    public boolean isDraft;
    public boolean showTimestamp = false;
    public int type;

    // List of suggested response packaged together with this message.
    private List<SuggestedResponse> suggestedResponses = new ArrayList<SuggestedResponse>();

    private Map<String, Object> dataContext = new HashMap<String, Object>();

    private JSONObject parsedMessage;
    private String rawMessage;
    private String rawType;
    private int messageType;
    private String payload;

    /**
     * timeStampMillis must be a decimal string, since Long.parseLong throws on null or other text.
     * parse runs last, so a presto_data.msg_id in the JSON replaces the messageId given here.
     */
    public PrestoMessage(String rawMessage, String timeStampMillis, String senderUserId, Location location,
                         String conversationId, String batchId, String messageId, boolean isDraft) {
        this.rawMessage = rawMessage;
        this.mLocation = flattenLocation(location);
        this.mSenderUserId = senderUserId;
        this.mMessageId = messageId;
        this.mBatchId = batchId;
        this.mTimeStampUTCMillis = Long.parseLong(timeStampMillis);
        this.mConversationId = conversationId;
        this.isDraft = isDraft;
        parse();
    }
    /**
     * Builds a message that only carries suggested responses. No raw text is set and parse is not
     * called, so messageType and the timestamp stay 0. An empty list keeps the field's initial
     * empty list.
     */
    public PrestoMessage(String conversationId, List<String> suggestedResponses) {
        this.mConversationId = conversationId;

        if (suggestedResponses.size() > 0) {
            this.suggestedResponses = new ArrayList<>();
            for (String suggestedResponse : suggestedResponses) {
                this.suggestedResponses.add(new SuggestedResponse(suggestedResponse, null, null));
            }
        }
    }

    /**
     * Loads the stored conversation for this conversation id under the current account and
     * compares its userId with the sender; a null sender gives false with an error logged.
     */
    public boolean isOwner(Context context){
        PrestoConversation conversation = ConversationHelper.getConversationByYid(context, mConversationId, AccountUtils.getuserId(context));
        boolean isOwner;
        if (mSenderUserId == null) {
            Log.e(TAG,"Sender userId should not be null.");
            isOwner = false;
        } else {
            isOwner = (mSenderUserId.equals(conversation.getUserId()));
        }
        return isOwner;
    }

    protected void parse() {
        // Parsing happens only while parsedMessage is still null, so later calls reuse the first
        // result.
        if (parsedMessage == null && rawMessage != null && rawMessage.length() > 0) {
            try {
                parsedMessage = new JSONObject(rawMessage);
            } catch(JSONException e) {
                // Not JSON: handled as a plain text message
            }
        }
        // Reset on every call, so a type missing from the map, such as "sticker", ends as 1, the
        // value for "text".
        messageType = 1;
        rawType = "text";
        if (parsedMessage != null) {
            // optString returns "" when the key is absent, which the map also sends to 1.
            rawType = parsedMessage.optString("type");
            Integer mappedType = MESSAGE_TYPE_MAP.get(rawType);
            if (mappedType != null) {
                messageType = mappedType;
            }
            if (parsedMessage.has("presto_data")) {
                JSONObject messagesObj = parsedMessage.optJSONObject("presto_data");

                // Only a present msg_id replaces the id passed to the constructor; a missing one
                // keeps it.
                if( messagesObj.has("msg_id") ) {
                    mMessageId = messagesObj.optString("msg_id", "");
                }
                parseSuggestedResponses();
            }
        }
    }
    /**
     * Replaces the whole list with what SuggestedResponse.parse builds from
     * presto_data.suggested_responses; parse reaches this only after checking that presto_data
     * exists.
     */
    protected void parseSuggestedResponses() {
        //Parse suggested responses
        JSONArray suggestedResponsesJSONArray = parsedMessage.optJSONObject("presto_data").optJSONArray("suggested_responses");

        //Set suggested responses message property
        this.suggestedResponses = SuggestedResponse.parse(suggestedResponsesJSONArray);
    }

    public String getMessageId()
    {
        return mMessageId;
    }

    /**
     * On a cache hit the cached object is returned as is and no other column is read, so callers
     * share that instance. On a miss the message is built from the row, given its database _id and
     * cached for the next read.
     */
    public static PrestoMessage fromCursor(Cursor cursor) {
        String messageId = cursor.getString(cursor.getColumnIndex("messageId"));
        PrestoMessageCache cache = DependencyInjectionService.getInstance(PrestoMessageCache.class);

        PrestoMessage prestoMessage = null;
        if (cache != null) {
            prestoMessage = cache.getMessageById(messageId);
        }

        if (prestoMessage == null) {
            long _id = cursor.getLong(cursor.getColumnIndex("_id"));
            String message = cursor.getString(cursor.getColumnIndex("message"));
            String timeStampMillis = cursor.getString(cursor.getColumnIndex("creationDate"));
            String senderUserId = cursor.getString(cursor.getColumnIndex("userId"));
            String conversationId = cursor.getString(cursor.getColumnIndex("conversationId"));
            String batchId = cursor.getString(cursor.getColumnIndex("batchId"));
            boolean isDraft = cursor.getInt(cursor.getColumnIndex("isDraft")) != 0;
            prestoMessage = new PrestoMessage(message, timeStampMillis, senderUserId, null, conversationId, batchId, messageId, isDraft);
            prestoMessage.isDraft = isDraft;
            prestoMessage._id = _id;

            if (cache != null) {
                cache.putMessage(prestoMessage);
            }
        }

        return prestoMessage;
    }

    /**
     * Reads the current row by position. The projection must list _id, messageId, userId,
     * conversationId, creationDate, message, a type column, batchId and isDraft in that order.
     * This path skips the cache. A null or empty cursor gives null.
     */
    public static PrestoMessage fromProjectionCursor(Cursor cursor) {
        PrestoMessage prestoMessage = null;

        if (cursor != null && cursor.getCount() != 0) {
            long _id = cursor.getLong(0);
            String messageId = cursor.getString(1);
            String senderUserId = cursor.getString(2);
            String conversationId = cursor.getString(3);
            String timeStampMillis = cursor.getString(4);
            String message = cursor.getString(5);
            String messageType = cursor.getString(6);
            String batchId = cursor.getString(7);
            boolean isDraft = cursor.getInt(8) != 0;
            prestoMessage = new PrestoMessage(message, timeStampMillis, senderUserId, null, conversationId, batchId, messageId, isDraft);
            prestoMessage.isDraft = isDraft;
            prestoMessage._id = _id;
        }

        return prestoMessage;
    }

    /**
     * Gives {"lat":…,"lon":…}, or null when there is no location or building the JSON fails.
     */
    private JSONObject flattenLocation(Location location) {
        if (location != null){
            JSONObject locationJson = null;
            try {
                locationJson = new JSONObject();
                locationJson.put("lat", location.getLatitude());
                locationJson.put("lon", location.getLongitude());
            } catch (JSONException e) {
                Log.e(TAG, ""+e);
                locationJson = null;
            }
            return locationJson;
        } else {
            return null;
        }
    }

    public void setInternalId(long internalId) {
        this._id = internalId;
    }
    /**
     * Stores raw text rather than parsed fields, so type and suggested responses come back by
     * reparsing; location, payload, data context and _id are not written.
     */
    public static ContentValues getContentValues(PrestoMessage prestoMessage) {
        ContentValues values = new ContentValues();
        values.put("message", prestoMessage.rawMessage);
        values.put("userId", prestoMessage.mSenderUserId);
        values.put("messageId", prestoMessage.mMessageId);
        values.put("batchId", prestoMessage.mBatchId);
        values.put("creationDate", prestoMessage.mTimeStampUTCMillis);
        values.put("conversationId", prestoMessage.mConversationId);
        values.put("isDraft", prestoMessage.isDraft);
        return values;
    }

    /**
     * Returns null for null or empty text. Otherwise builds
     * {"type":"text","from_user":userId,"presto_data":{"text":message,"suggested_responses":[],"msg_id":messageId}}.
     * org.json drops a key whose value is null, so a null messageId leaves msg_id out.
     */
    public static JSONObject buildTextMessage(String message, String userId, String messageId) {
        JSONObject jsonPrestoMessageObject = null;
        if (message != null && !message.isEmpty()) {
            try {
                JSONObject jsonPrestoDataObject = new JSONObject();
                jsonPrestoDataObject.put("text", message);

                // Empty list of suggested responses
                JSONArray jsonSuggestedResponsesArray = new JSONArray();
                jsonPrestoDataObject.put("suggested_responses", jsonSuggestedResponsesArray);
                jsonPrestoDataObject.put("msg_id", messageId);

                // object with "type", "from_user", "presto_data"
                jsonPrestoMessageObject = new JSONObject();
                jsonPrestoMessageObject.put("type", "text");
                jsonPrestoMessageObject.put("from_user", userId);
                jsonPrestoMessageObject.put("presto_data", jsonPrestoDataObject);
            } catch (JSONException e) {
                Log.e(TAG, "" + e);
            }
        }
        return jsonPrestoMessageObject;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Takes the id only from the first portion and applies it with the response's timestamp and
     * batch id, clearing the draft flag. A null response logs an error. An empty list, or a first
     * portion without an id, leaves the message unchanged.
     */
    public void mergeMessageFromResponse(PrestoMessageResponse prestoMessageResponse) {
        if (prestoMessageResponse == null) {
            Log.e(TAG, "Message response did not contain message syncing data.");
        } else if (prestoMessageResponse.prestoMessageList != null
                && prestoMessageResponse.prestoMessageList.size() > 0
                && prestoMessageResponse.prestoMessageList.get(0).message_id != null){
            mMessageId = prestoMessageResponse.prestoMessageList.get(0).message_id;
            mTimeStampUTCMillis = prestoMessageResponse.timeStampMillis;
            mBatchId = prestoMessageResponse.batch_id;
            isDraft = false;
        }
    }

    public long getInternalId() {
        return _id;
    }

    /**
     * Values are kept in memory only and are not persisted.
     */
    public void setDataContext(String key, Object data) {
        dataContext.put(key, data);
    }
    public Object getDataContext(String key) {
        return dataContext.get(key);
    }

    /**
     * For text that is not JSON, each call tries the parse again and still returns null.
     */
    public JSONObject getParsedMessage() {
        if (parsedMessage == null && rawMessage != null) {
            parse();
        }
        return parsedMessage;
    }

    public int getMessageType() {
        return messageType;
    }

    public String getRawMessage() {
        // When only a parsed object exists, it is serialised once and the result is kept.
        if (rawMessage == null && parsedMessage != null) {
            rawMessage = parsedMessage.toString();
        }
        return rawMessage;
    }

    public List<SuggestedResponse> getSuggestedResponses() {
        return suggestedResponses;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getConversationId() {
        return mConversationId;
    }
}
