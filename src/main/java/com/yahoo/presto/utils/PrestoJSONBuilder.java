package com.yahoo.presto.utils;

import android.content.Context;
import android.location.Location;

import com.yahoo.presto.bot.MessageFilter;
import com.yahoo.presto.data.PrestoMessage;
import com.yahoo.presto.networking.NetworkUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class for building objects for server-client payload communication
 */

public class PrestoJSONBuilder {

    /**
     * TAG takes NetworkUtil's name, so log lines from this class appear under that tag.
     */
    public static final String TAG = NetworkUtil.class.getSimpleName();

    /**
     * Helper method that returns a flattened JSONObject of the user's location
     *
     * @param location the location object (latitude and longitude) of the user
     * @return JSONObject representation of the location obj with keys lat and lon
     */
    public static JSONObject flattenLocation(Location location) {
        if (location != null) {
            try {
                JSONObject object = new JSONObject();
                object.put("lat", location.getLatitude());
                object.put("lon", location.getLongitude());
                return object;
            } catch (JSONException e) {
                Log.e(TAG, "" + e);
            }
        }
        return null;
    }

    /**
     * Creates a new JSONObject using the arguments and return a byte array to send in a POST request.
     *
     * @param fcmToken IN: fcm token of new device
     * @return byte array representing the JSONObject to send to the server.
     */
    public static byte[] getPostBodyUser(String yid, String fcmToken, String deviceId) {
        JSONObject post_dict = new JSONObject();

        try {
            post_dict.put("user_id", yid)
                    .put("registration_id", fcmToken)
                    .put("device_id", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return post_dict.toString().getBytes();
    }

    /**
     * Creates a new user status payload using the arguments and return a byte array to send in a POST request.
     *
     * @param yid user id
     * @param loc the location object (latitude and longitude) of the user
     * @return byte array representing the JSONObject to send to the server.
     */
    public static byte[] getNewUserPostBodyMessage(String yid, String conversationId, JSONObject loc) {
        JSONObject post_dict = new JSONObject();

        try {
            JSONObject status = new JSONObject();
            status.put("type", "new-user");
            post_dict.put("from", yid)
                    .put("channel", conversationId)
                    .put("status", status);
            // Location is included only when given. Without it, the key is absent rather than
            // null.
            if (loc != null) {
                post_dict.put("location", loc);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "getNewUserPostBodyMessage: cannot create new user message " + e.getMessage());
        }
        return post_dict.toString().getBytes();
    }

    /**
     * Creates a new deeplink message payload using the arguments and return a byte array to send in a POST request.
     *
     * @param message the Prestomessage to send
     * @param fcmId sender id
     * @return byte array representing the JSONObject to send to the server.
     */
    public static byte[] getPostBodyDeeplinkMessage(PrestoMessage message, String fcmId) {
        JSONObject post_dict = new JSONObject();

        try {
            JSONObject msg = createDeeplinkMessageObject(message);
            post_dict.put("message", msg)
                    .put("from", fcmId)
                    .put("channel", message.mConversationId);
            if (message.mLocation != null) {
                post_dict.put("location", message.mLocation);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return post_dict.toString().getBytes();
    }

    /**
     * Creates a new one-on-one message payload using the arguments and return a byte array to send in a POST request.
     *
     * @param message the Prestomessage to send
     * @param fcmId sender id
     * @return byte array representing the JSONObject to send to the server.
     */
    public static byte[] getOneOnOnePostBodyMessage(PrestoMessage message, String fcmId, String deviceId) {
        JSONObject post_dict = new JSONObject();

        try {
            JSONObject msg = createMessageObject(message);
            post_dict.put("message", msg)
                    .put("to", message.mConversationId)
                    .put("from", fcmId)
                    .put("device_id", deviceId);
            if (message.mLocation != null) {
                post_dict.put("location", message.mLocation);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return post_dict.toString().getBytes();
    }

    /**
     * Creates a new group message payload using the arguments and return a byte array to send in a POST request.
     *
     * @param message the Prestomessage to send
     * @param userId sender id
     * @return byte array representing the JSONObject to send to the server.
     */
    public static byte[] getGroupPostBodyMessage(PrestoMessage message, String userId, String deviceId) {
        JSONObject post_dict = new JSONObject();

        try {
            JSONObject msg = createMessageObject(message);
            post_dict.put("message", msg)
                    .put("channel", message.mConversationId)
                    .put("from", userId)
                    .put("device_id", deviceId);
            if (message.mLocation != null) {
                post_dict.put("location", message.mLocation);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return post_dict.toString().getBytes();
    }

    /**
     * Creates a new JSONObjects using the arguments and return a byte array to send in a POST request.
     *
     * @param botId IN: chat alias of the bot
     * @return byte array representing the JSONObject to send to the server.
     */
    public static byte[] getPostNewGroup(String botId, Context context) {
        JSONObject post_dict = new JSONObject();

        try {
            post_dict.put("user_id", AccountUtils.getuserId(context))
                    .put("bot_chat_alias", botId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return post_dict.toString().getBytes();
    }

    /**
     * Creates a new JSONObject using the arguments and return a byte array to send in a POST request.
     *
     * @param userIds IN: List of users IDs to be included in the group chat
     * @return byte array representing the JSONObject to send to the server.
     */
    public static byte[] getPostAddUser(final List<String> userIds) {
        JSONObject post_dict = new JSONObject();

        try {
            // The JSONArray is built from a null list as well. Its behavior then depends on the
            // org.json implementation.
            post_dict.put("user_ids", new JSONArray(userIds));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return post_dict.toString().getBytes();
    }

    /**
     * Helper method for the above methods. Creates the text message object.
     *
     * @param message the message to be turned into a payload
     * @return JSONObject representing the message
     */
    public static JSONObject createMessageObject(final PrestoMessage message) throws JSONException {
        JSONObject msg = new JSONObject();

        msg.put("type", "text");
        String rawString = MessageFilter.extractPrestoTextData(message);
        msg.put("text", rawString);

        String payload = message.getPayload();
        if (payload != null) {
            msg.put("payload", payload);
        }
        return msg;
    }

    /**
     * "text" is added only when a raw message exists, and "payload" only when non-null. "type" is
     * always "text".
     */
    public static JSONObject createDeeplinkMessageObject(final PrestoMessage message) throws JSONException {
        JSONObject msg = new JSONObject();
        msg.put("type", "text");
        if(message.getRawMessage() != null) {
            msg.put("text", message.getRawMessage());
        }
        String payload = message.getPayload();
        if (payload != null) {
            msg.put("payload", payload);
        }
        return msg;
    }

    /**
     * Creates JSON Object with users contacts in the format required by the server
     *
     * @return payload JSON object to send to server
     */
    public static byte[] createAppServerContactsObject(final List<String> phoneNumbers) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("phone_numbers", new JSONArray(phoneNumbers));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload.toString().getBytes();
    }

    /**
     * Creates a valid byte[] to send to the app server with the fields id and phoneNumber populated.
     *
     * @param userId   IN: id of user
     * @param phoneNum IN: phone number to associate with the user
     * @return valid json object to send to the server.
     */
    public static byte[] createAppServerPhoneRegistrationObject(final String userId, final String phoneNum) {
        byte[] data = null;

        if(userId != null && phoneNum != null) {
            JSONObject payload = new JSONObject();
            try {
                payload.put("phone_number", phoneNum);
                payload.put("user_id", userId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            data = payload.toString().getBytes();
        }

        return data;
    }

    /**
     * Creates a valid byte[] to send to the app server with the fields id, SMS code, and phoneNumber populated.
     *
     * @param userId   IN: id of user
     * @param phoneNum IN: phone number to associate with the user
     * @param code     IN: the code sent in the SMS to the user's device.
     * @return valid json object to send to the server.
     */
    public static byte[] createAppServerCodeVerificationObject(final String userId, final String phoneNum, final String code) {
        byte[] data = null;

        if(userId != null && phoneNum != null) {
            JSONObject payload = new JSONObject();
            try {
                payload.put("phone_number", phoneNum);
                payload.put("user_id", userId);
                if(code !=null) {
                    payload.put("verification_code", code);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            data = payload.toString().getBytes();
        }
        return data;
    }
}
