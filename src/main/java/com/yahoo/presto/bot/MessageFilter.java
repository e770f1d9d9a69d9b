package com.yahoo.presto.bot;

import com.google.firebase.messaging.RemoteMessage;
import com.yahoo.presto.data.PrestoContact;
import com.yahoo.presto.data.PrestoConversation;
import com.yahoo.presto.data.PrestoMessage;
import com.yahoo.presto.utils.ConversationHelper;
import com.yahoo.presto.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that extracts all the necessary fields from incoming messages from the server
 * Also does any transforms on the messages to conform to the tov
 */
public class MessageFilter {
    private static final String TAG = "PrestoMF";
    /* BEGIN: extract fields */
    public static String extractPrestoTextData(PrestoMessage prestoMsg) {
        // Returns null when the message, its parsed JSON or a plain string "presto_data" is
        // absent. An empty string is returned when "presto_data" is an object without "text".
        String extractedString = null;
        if (prestoMsg != null) {
            JSONObject msgJSONObject = prestoMsg.getParsedMessage();
            if (msgJSONObject != null) {
                // Objects built by the create*Message methods keep their fields under a nested
                // "presto_data" object, so that layout is tried first.
                JSONObject prestoJSON = msgJSONObject.optJSONObject("presto_data");
                if (prestoJSON != null) {
                    extractedString = prestoJSON.optString("text");
                } else {
                    // Fallback for messages whose "presto_data" is a plain string rather than an
                    // object; that string is returned as-is.
                    extractedString = msgJSONObject.optString("presto_data", null);
                }
            }
        }
        return extractedString;
    }

    /**
     * Extracts the media URL provided by the tov
     * @param prestoMsg the {@link PrestoMessage} we want to extract the string from
     * @return the media URL as a string
     */
    public static String extractPrestoMediaUrl(PrestoMessage prestoMsg) {
        String extractedString = null;
        if (prestoMsg != null) {
            JSONObject msgJSONObject = prestoMsg.getParsedMessage();
            if (msgJSONObject != null) {
                // Image and gif messages store the asset URL under "url" inside "presto_data";
                // other types yield an empty string here.
                JSONObject prestoJSON = msgJSONObject.optJSONObject("presto_data");
                if (prestoJSON != null) {
                    extractedString = prestoJSON.optString("url");
                } else {
                    // When "presto_data" is not an object, the whole string is returned as the
                    // URL, the same as in the text extractor.
                    extractedString = msgJSONObject.optString("presto_data", null);
                }
            }
        }
        return extractedString;
    }



    /**
     * Extracts the attribution URL provided by the tov
     * @param prestoMsg the {@link PrestoMessage} we want to extract the string from
     * @return the attribution URL as a string
     */
    public static String extractPrestoMediaAttributionUrl(PrestoMessage prestoMsg) {
        String extractedString = null;
        if (prestoMsg != null) {
            JSONObject msgJSONObject = prestoMsg.getParsedMessage();
            if (msgJSONObject != null) {
                JSONObject prestoJSON = msgJSONObject.optJSONObject("presto_data");
                if (prestoJSON != null) {
                    // Image and gif builders always write "attribution_url", defaulting to an
                    // empty string when the server sent no target URL.
                    extractedString = prestoJSON.optString("attribution_url");
                } else {
                    extractedString = msgJSONObject.optString("presto_data", null);
                }
            }
        }
        return extractedString;
    }



    /**
     * Extracts the title from a presto message
     * @param prestoMsg the {@link PrestoMessage} we want to extract the string from
     * @return the title as a string
     */
    public static String extractMsgTitle(PrestoMessage prestoMsg) {
        String extractedString = null;
        if (prestoMsg != null) {
            JSONObject msgJSONObject = prestoMsg.getParsedMessage();
            if (msgJSONObject != null) {
                JSONObject prestoJSON = msgJSONObject.optJSONObject("presto_data");
                if (prestoJSON != null) {
                    // "title" is only written for image and gif messages that carried one, so an
                    // empty string means no title.
                    extractedString = prestoJSON.optString("title");
                } else {
                    extractedString = msgJSONObject.optString("presto_data", null);
                }
            }
        }
        return extractedString;
    }

    /**
     * Extracts the subtitle from a presto message
     * @param prestoMsg the {@link PrestoMessage} we want to extract the string from
     * @return the subtitle as a string
     */
    public static String extractMsgSubtitle(PrestoMessage prestoMsg) {
        String extractedString = null;
        if (prestoMsg != null) {
            JSONObject msgJSONObject = prestoMsg.getParsedMessage();
            if (msgJSONObject != null) {
                JSONObject prestoJSON = msgJSONObject.optJSONObject("presto_data");
                if (prestoJSON != null) {
                    // Like the title, "subtitle" is copied only when the server message had it, so
                    // an empty string here means none was sent.
                    extractedString = prestoJSON.optString("subtitle");
                } else {
                    extractedString = msgJSONObject.optString("presto_data", null);
                }
            }
        }
        return extractedString;
    }
    /* END: extract fields */

    /**
     * Parses the raw message blob into a list of {@link PrestoMessage}s
     *
     * @param message the raw string
     * @param batchId the id of the batch the message was received in
     * @param timestamp the time of receipt
     * @param fromUser the network id of the user that sent this message
     * @param conversation the {@link PrestoConversation} this message was received for
     * @return the parsed {@link PrestoMessage}s
     */
    public static List<PrestoMessage> parseMessage(String message, String batchId, String timestamp, String fromUser, PrestoConversation conversation) {
        // parse the message blob to create a presto message
        List<PrestoMessage> prestoMessages = new ArrayList<>();
        // Show-typing objects also come back from here and produce no PrestoMessage; the FCM
        // service shows the typing indicator for them.
        List<JSONObject> msgObjects = MessageFilter.createChatMessages(message, fromUser);
        String msgStrBlob;
        for(int i = 0; i < msgObjects.size(); i++) {
            try {
                JSONObject messageJSONObject = msgObjects.get(i);
                if (messageJSONObject != null) {
                    // getString throws when "type" or "presto_data" is missing. The catch below
                    // then skips only this element and keeps the rest of the batch.
                    String type = messageJSONObject.getString(MessageType.MESSAGE_TYPE);
                    String messageIdString;
                    JSONObject prestoData = messageJSONObject.getJSONObject("presto_data");
                    PrestoMessage prestoMsg = null;
                    if (MessageType.MESSAGE_TYPE_TEXT.equals(type)
                            || MessageType.MESSAGE_TYPE_IMAGE.equals(type)
                            || MessageType.MESSAGE_TYPE_GIF.equals(type)) {
                        msgStrBlob = messageJSONObject.toString();
                        messageIdString = prestoData.getString("msg_id");
                        // Every message in one blob shares the same timestamp, sender, batch id
                        // and conversation id; only the msg_id differs.
                        prestoMsg = new PrestoMessage(msgStrBlob, ConversationHelper.convertTimeString(timestamp), fromUser, null, conversation.getConversationId(), batchId, messageIdString, false);
                    } else if (MessageType.MESSAGE_TYPE_CAROUSEL.equals(type)) {
                        msgStrBlob = messageJSONObject.toString();
                        // A carousel's msg_id sits inside the raw carousel object nested under
                        // "presto_data", not directly in "presto_data".
                        messageIdString = prestoData.getJSONObject("carousel").getString("msg_id");
                        prestoMsg = new PrestoMessage(msgStrBlob, ConversationHelper.convertTimeString(timestamp), fromUser, null, conversation.getConversationId(), batchId, messageIdString, false);
                        prestoMsg.senderDisplayName = conversation.getTitle();
                    }
                    // set the display name here
                    if (prestoMsg != null) {
                        // This applies to every kept type, so text, image and gif messages also
                        // take the conversation title as the sender name.
                        prestoMsg.senderDisplayName = conversation.getTitle();
                        prestoMsg.isDraft = false;
                        prestoMessages.add(prestoMsg);
                    }
                }
            } catch (JSONException je) {
                // One malformed element is logged and dropped without failing the whole list.
                Log.w(TAG, "MessageFilter", je);
            }
        }
        return prestoMessages;
    }

    /**
     * Creates all the different types of {@link PrestoMessage} used by the TOV
     * @param message the raw message from the server
     * @param from the network id of the user that sent this message
     * @return a {@link JSONObject} built with the data from the raw message
     */
    public static List<JSONObject> createChatMessages(String message, String from)
    {
        // A literal "null" string, in any case, is treated the same as a missing payload and
        // yields an empty list.
        if (message == null || from == null || message.toLowerCase().equals("null")) {
            return new ArrayList<>();
        }
        Log.i(TAG, "createChatMessages: " + message);
        try {
            // The payload must be a JSON array of message objects; anything else lands in the
            // catch and returns an empty list.
            final JSONArray JSONMsgArray = new JSONArray(message);
            List<JSONObject> list = new ArrayList<>();
            JSONObject transformedMsgObject;
            for (int count = 0; count < JSONMsgArray.length(); count++) {
                JSONObject msgObject = JSONMsgArray.getJSONObject(count);

                transformedMsgObject = null;
                    // Matching is exact and case-sensitive. Unknown types, and video and card,
                    // leave transformedMsgObject null and are dropped.
                    if (msgObject.getString(MessageType.MESSAGE_TYPE).equals(MessageType.MESSAGE_TYPE_TEXT)) {
                        transformedMsgObject = createTextMessage(msgObject, from);
                    } else if (msgObject.getString(MessageType.MESSAGE_TYPE).equals(MessageType.MESSAGE_TYPE_IMAGE)) {
                        transformedMsgObject = createImageMessage(msgObject, from);
                    } else if (msgObject.getString(MessageType.MESSAGE_TYPE).equals(MessageType.MESSAGE_TYPE_GIF)) {
                        transformedMsgObject = createGifMessage(msgObject, from);
                    } else if (msgObject.getString(MessageType.MESSAGE_TYPE).equals(MessageType.MESSAGE_TYPE_VIDEO) ||
                            msgObject.getString(MessageType.MESSAGE_TYPE).equals(MessageType.MESSAGE_TYPE_CARD)) {
                        /*Video and card messages are ignored.*/
                    } else if (msgObject.getString(MessageType.MESSAGE_TYPE).equals(MessageType.MESSAGE_TYPE_SHOW_TYPING)) {
                        transformedMsgObject = createShowTypingMessage(msgObject, from);
                    } else if (msgObject.getString(MessageType.MESSAGE_TYPE).equals(MessageType.MESSAGE_TYPE_CAROUSEL)) {
                         transformedMsgObject = createCarouselMessage(msgObject, from);
                    }

                // Builders return null when a required field is missing, so such elements are
                // silently skipped.
                if(transformedMsgObject != null)
                    list.add(transformedMsgObject);

            }
            return list;
        } catch (JSONException e) {
            // A failure on any element, such as a non-object entry or a missing "type", discards
            // the whole batch, including elements already converted.
            Log.e(TAG, TAG, e);
            Log.e(TAG, "createChatMessages: " + message);
        }
        return new ArrayList<>();
    }

    /**
     * Convers a show typing message from the server into a {@link JSONObject} for use in our app
     * @param msgObject the raw message from the server
     * @param from the network id of the user that sent this message
     * @return a {@link JSONObject} built with the data from the raw message
     */
    private static JSONObject createShowTypingMessage(JSONObject msgObject, String from){
        JSONObject showTypingObject = new JSONObject();
        try {
            showTypingObject.put(MessageType.MESSAGE_TYPE, MessageType.MESSAGE_TYPE_SHOW_TYPING);
            showTypingObject.put("from_bot", from);
            JSONObject prestoData = new JSONObject();
            // "duration_ms" is required; if it is missing, no show-typing message is produced.
            prestoData.put("duration_ms", msgObject.getLong("duration_ms"));
            prestoData.put(MessageType.MESSAGE_TYPE_SUGGESTED_RESPONSE, createSuggestedResponses(msgObject));
            showTypingObject.put("presto_data", prestoData);
        } catch (JSONException e ) {
            showTypingObject = null;
        }
        return showTypingObject;
    }

    /**
     * Convers a carousel message from the server into a {@link JSONObject} for use in our app
     * @param msgObject the raw message from the server
     * @param from the network id of the user that sent this message
     * @return a {@link JSONObject} built with the data from the raw message
     */
    private static JSONObject createCarouselMessage(JSONObject msgObject, String from){
        JSONObject carouselObject = null;
        try {
            carouselObject = new JSONObject();
            carouselObject.put(MessageType.MESSAGE_TYPE, MessageType.MESSAGE_TYPE_CAROUSEL);
            carouselObject.put("from_bot", from);
            JSONObject prestoData = new JSONObject();
            // The entire raw server object is embedded unchanged, so carousel consumers read the
            // server's own field names from it.
            prestoData.put(MessageType.MESSAGE_TYPE_CAROUSEL, msgObject);
            prestoData.put(MessageType.MESSAGE_TYPE_SUGGESTED_RESPONSE, createSuggestedResponses(msgObject));
            carouselObject.put("presto_data", prestoData);
        } catch (JSONException je) {
            Log.i("PrestoMF", "createCarouselMessage: " + je.getMessage());
            carouselObject = null;
        }
        return carouselObject;
    }

    /**
     * Convers a text message from the server into a {@link JSONObject} for use in our app
     * @param msgObject the raw message from the server
     * @param from the network id of the user that sent this message
     * @return a {@link JSONObject} built with the data from the raw message
     */
    private static JSONObject createTextMessage(JSONObject msgObject, String from) {
        JSONObject textObject = null;
        try {
            textObject = new JSONObject();
            textObject.put(MessageType.MESSAGE_TYPE, MessageType.MESSAGE_TYPE_TEXT);
            textObject.put("from_bot", from);
            JSONObject prestoData = new JSONObject();
            // The server text lives under the key "text", the same string as the type value.
            prestoData.put("text", msgObject.getString(MessageType.MESSAGE_TYPE_TEXT));
            prestoData.put(MessageType.MESSAGE_TYPE_SUGGESTED_RESPONSE, createSuggestedResponses(msgObject));
            // "msg_id" is required; parseMessage later reads it back from here.
            prestoData.put("msg_id", msgObject.getString("msg_id"));
            textObject.put("presto_data", prestoData);
        } catch (JSONException e) {
            textObject = null;
        }
        return textObject;
    }

    /**
     * Convers a image message from the server into a {@link JSONObject} for use in our app
     * @param msgObject the raw message from the server
     * @param from the network id of the user that sent this message
     * @return a {@link JSONObject} built with the data from the raw message
     */
    private static JSONObject createImageMessage(JSONObject msgObject, String from) {
        JSONObject imageObject = null;
        try {
            imageObject = new JSONObject();
            imageObject.put(MessageType.MESSAGE_TYPE, MessageType.MESSAGE_TYPE_IMAGE);
            imageObject.put("from_bot", from);
            JSONObject prestoData = new JSONObject();
            // "asset_url" is required, while "target_url" is optional and defaults to an empty
            // string.
            prestoData.put("url", msgObject.getString(MessageType.MESSAGE_TYPE_IMAGE_ASSET_URL));
            prestoData.put("attribution_url", msgObject.optString(MessageType.MESSAGE_TYPE_ATTRIBUTION_URL, ""));
            prestoData.put(MessageType.MESSAGE_TYPE_SUGGESTED_RESPONSE, createSuggestedResponses(msgObject));
            prestoData.put("msg_id", msgObject.getString("msg_id"));
            if(msgObject.has("title"))
                prestoData.put("title", msgObject.getString("title"));
            if(msgObject.has("subtitle"))
                prestoData.put("subtitle", msgObject.getString("subtitle"));
            imageObject.put("presto_data", prestoData);
        } catch (JSONException e) {
            imageObject = null;
        }
        return imageObject;
    }

    /**
     * Convers a gif message from the server into a {@link JSONObject} for use in our app
     * @param msgObject the raw message from the server
     * @param from the network id of the user that sent this message
     * @return a {@link JSONObject} built with the data from the raw message
     */
    private static JSONObject createGifMessage(JSONObject msgObject, String from) {
        JSONObject imageObject = null;
        try {
            imageObject = new JSONObject();
            imageObject.put(MessageType.MESSAGE_TYPE, MessageType.MESSAGE_TYPE_GIF);
            imageObject.put("from_bot", from);
            JSONObject prestoData = new JSONObject();
            // Same layout as an image message; the two differ only in their "type" value.
            prestoData.put("url", msgObject.getString(MessageType.MESSAGE_TYPE_IMAGE_ASSET_URL));
            prestoData.put(MessageType.MESSAGE_TYPE_SUGGESTED_RESPONSE, createSuggestedResponses(msgObject));
            prestoData.put("msg_id", msgObject.getString("msg_id"));
            prestoData.put("attribution_url", msgObject.optString(MessageType.MESSAGE_TYPE_ATTRIBUTION_URL, ""));
            if(msgObject.has("title"))
                prestoData.put("title", msgObject.getString("title"));
            if(msgObject.has("subtitle"))
                prestoData.put("subtitle", msgObject.getString("subtitle"));
            imageObject.put("presto_data", prestoData);
        } catch (JSONException e) {
            imageObject = null;
        }
        return imageObject;

    }

    /**
     * Extracts the suggested responses from a raw message from the server
     * @param msgObject the object we want to extract the suggested reponses from
     * @return suggested responses as a JSONArray
     */
    private static JSONArray createSuggestedResponses(JSONObject msgObject) {
        // Always returns a non-null array: empty when the field is absent, the input is null or
        // the field is not an array.
        JSONArray sg = new JSONArray();
        if (msgObject == null) {
            return sg;
        }
        try {
            if(msgObject.has(MessageType.MESSAGE_TYPE_SUGGESTED_RESPONSE))
                sg = msgObject.getJSONArray(MessageType.MESSAGE_TYPE_SUGGESTED_RESPONSE);
        } catch (JSONException e) {
            sg = new JSONArray();
        }
        return sg;
    }

    /* Build a message from an incoming network request*/
    public static PrestoMessage createMessageFromIncomingNetworkRequest(RemoteMessage message)
    {
        // The FCM data payload is copied into a new map before the fields are read.
        final Map<String,String> data = new HashMap<>(message.getData());
        JSONObject msgObj = new JSONObject();
        Log.i(TAG, "createMessageFromIncomingNetworkRequest: " + data.toString());
        PrestoMessage msg = null;
        try {
            // Both "members" and "group_info" must be valid JSON strings. If either is missing or
            // malformed, null is returned.
            JSONArray membersList = new JSONArray(data.get("members"));
            msgObj.put("members", membersList);
            msgObj.put(MessageType.MESSAGE_TYPE, data.get(MessageType.MESSAGE_TYPE));
            msgObj.put("msg_id", data.get("msg_id"));
            JSONObject groupInfo = new JSONObject(data.get("group_info"));
            msgObj.put("group_info", groupInfo);
            msgObj.put("conversation_id", data.get("conversation_id"));
            // The stored blob holds only membership and group fields, not chat content; the
            // message and conversation ids come straight from the payload.
            msg = new PrestoMessage(msgObj.toString(), ConversationHelper.convertTimeString(data.get("timestamp")), data.get("from_user"), null, data.get("conversation_id"), data.get("batch_id"), data.get("msg_id"),false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * Builds a conversation from a "group_info" JSON string. It returns null when "name",
     * "bot_chat_alias", "members" or any member's "user_id" is missing.
     */
    public static PrestoConversation createConversationFromIncomingNetworkRequest(RemoteMessage message, String userId)
    {
        final Map<String,String> data = new HashMap<>(message.getData());
        PrestoConversation conversation;
        try {
            final String conversationId         = data.get("conversation_id");
            // Only the conversation id is read from the top level; every other field comes from
            // "group_info".
            JSONObject conversationInfo = new JSONObject(data.get("group_info"));
            conversation = new PrestoConversation();
            String title             = conversationInfo.getString("name");
            conversation.setTitle(title);
            String groupUrl          = conversationInfo.optString("avatar_url", null);
            String botChatAlias      = conversationInfo.getString("bot_chat_alias");
            JSONArray conversationWith = conversationInfo.getJSONArray("members");
            ArrayList<String> participantIds = new ArrayList<>();
            PrestoContact contact;
            // Only the user ids are kept as participants. Each PrestoContact built here is not
            // stored anywhere.
            for (int i = 0; i < conversationWith.length(); i++) {
                JSONObject userObj = conversationWith.getJSONObject(i);
                contact = new PrestoContact();
                contact.setUserId(userObj.getString("user_id"));
                contact.setAvatarUrl(userObj.optString("avatar_url", null));
                participantIds.add(userObj.getString("user_id"));
            }
            conversation.setParticipants(participantIds);
            conversation.setConversationId(conversationId);
            List<String> bots = new ArrayList<>();
            // The bot is tracked apart from the human participants listed in "members".
            conversation.addBotParticipant(botChatAlias);
            conversation.setIconUrl(groupUrl);
            conversation.setUserId(userId);
        } catch (JSONException e) {
            e.printStackTrace();
            conversation = null;
        }
        return conversation;
    }

    /*Get affected YIDs from network request*/
    public static List<String> getAffectedYid(RemoteMessage message)
    {
        final Map<String, String> data = new HashMap<>(message.getData());
        String memberString = data.get("members");
        List<String> yidList = null;
        try {
            // Returns null when "members" is missing or is not a JSON array. Members without
            // "user_id" add a null entry.
            JSONArray members = new JSONArray(memberString);
            yidList = new ArrayList<>();
            String affectedYid;
            for (int index = 0; index < members.length(); index++) {
                JSONObject jsonObject = members.getJSONObject(index);
                affectedYid           = jsonObject.optString("user_id", null);
                // If a later member is not an object, the ids collected so far are returned as a
                // partial list.
                yidList.add(affectedYid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return yidList;
    }

    public static String extractRegistrationIdFromRegistrationAcknowledgement(RemoteMessage message)
    {
        final Map<String,String> data = new HashMap<>(message.getData());
        // Returns null when the acknowledgement has no "registration_id".
        return data.get("registration_id");
    }

    /*Get affected YIDs from membership request*/
    public static List<String> getAffectedYid(String membersData)
    {
        Log.i(TAG, "getAffectedYid: " + membersData);
        List<String> yidList = null;
        try {
            // Here the input is a JSON object that wraps a "members" array, unlike the overload
            // above, which reads a bare array from FCM data.
            JSONObject memberString = new JSONObject(membersData);
            JSONArray members = memberString.getJSONArray("members");
            yidList = new ArrayList<>();
            String affectedYid;
            for (int index = 0; index < members.length(); index++) {
                JSONObject jsonObject = members.getJSONObject(index);
                // Entries without "user_id" are kept as nulls, so the list length matches the
                // member count.
                affectedYid           = jsonObject.optString("user_id", null);
                yidList.add(affectedYid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return yidList;
    }

    /**
     * Static class to hold message types as defined by the TOV
     */
    private static class MessageType {
        // text type messages
        private static final String MESSAGE_TYPE = "type";
        /**
         * These values must match the server's "type" strings exactly, since comparisons are
         * case-sensitive.
         */
        private static final String MESSAGE_TYPE_TEXT = "text";
        private static final String MESSAGE_TYPE_IMAGE = "image";
        private static final String MESSAGE_TYPE_GIF = "gif";
        private static final String MESSAGE_TYPE_VIDEO = "video";
        private static final String MESSAGE_TYPE_CARD = "card";
        private static final String MESSAGE_TYPE_SHOW_TYPING = "show-typing";
        private static final String MESSAGE_TYPE_CAROUSEL = "carousel";
        private static final String MESSAGE_TYPE_SUGGESTED_RESPONSE = "suggested_responses";
        /**
         * Server-side key names for media fields, which are renamed to "url" and "attribution_url"
         * in the app's objects.
         */
        private static final String MESSAGE_TYPE_IMAGE_ASSET_URL = "asset_url";
        private static final String MESSAGE_TYPE_ATTRIBUTION_URL = "target_url";
    }
}
