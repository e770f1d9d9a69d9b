/*
 * Stand-in for the app's own server (inferno.search.yahoo.com, NetworkUtil.sAppServerHost): the bot
 * catalogue (from stubs/presto-bots.json), FCM registrations, conversations and their members,
 * messages, phone numbers and stored deep links. Every endpoint answers from what it keeps; calls
 * made for a user need that user's live sign-in session in the Cookie header (else 403), but a
 * deregistration, which drops the registration its body names.
 * A bot answers each message sent to it with a reply made from that message, shown typing for a
 * second (a show-typing message) before the reply goes out. Replies and group
 * events go out as FCM data messages to the members' registration tokens: the token of this
 * device (the Firebase stand-in's) gets them the way FCM brings them, as a MESSAGING_EVENT intent
 * that starts the app's messaging service, posted to the main looper.
 */
package standin;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppServer {

    static final String HOST = "inferno.search.yahoo.com";
    static final String BOTS = "stubs/presto-bots.json";

    /** Who a Cookie header signs in: the login of its live session, or null. */
    public interface Sessions {
        String userOf(String cookieHeader);
    }

    /** A conversation: a bot, its members, what was said. */
    static final class Conversation {
        final String id = "c" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        final String botId;
        final Set<String> members = new LinkedHashSet<String>();
        final List<JSONObject> messages = new CopyOnWriteArrayList<JSONObject>();

        Conversation(String botId) {
            this.botId = botId;
        }
    }

    private final Sessions mSessions;
    private final JSONObject mCatalogue;
    /** user id to its registration tokens */
    private final Map<String, Set<String>> mRegistrations = new ConcurrentHashMap<String, Set<String>>();
    private final Map<String, Conversation> mConversations = new ConcurrentHashMap<String, Conversation>();
    /** phone number (digits) to the user who verified it */
    private final Map<String, String> mPhones = new ConcurrentHashMap<String, String>();
    /** user id + " " + phone digits to the code sent */
    private final Map<String, String> mCodes = new ConcurrentHashMap<String, String>();
    /** advertising id to the deep link stored for it */
    private final Map<String, String> mDeepLinks = new ConcurrentHashMap<String, String>();
    private final List<Map<String, String>> mPushes = new CopyOnWriteArrayList<Map<String, String>>();
    private final Random mRandom = new Random();
    /** Sends each bot message once the bot has shown it is typing for TYPING_MS. */
    private final Timer mTyping = new Timer("bot typing", true);
    static final long TYPING_MS = 1000;

    AppServer(Sessions sessions) {
        mSessions = sessions;
        try {
            mCatalogue = new JSONObject(read(new File(BOTS)));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + BOTS, e);
        } catch (JSONException e) {
            throw new IllegalStateException("Cannot parse " + BOTS, e);
        }
    }

    void register(StandInServer server) {
        server.on(HOST, "/api/v1/", endpoint);
    }

    /** Stores a deep link for an advertising id, as a web page does before the app is installed. */
    public void storeDeepLink(String token, String url) {
        mDeepLinks.put(token, url);
    }

    /** The code last sent to the phone number for the user, or null. */
    public String verificationCode(String userId, String phoneNumber) {
        return mCodes.get(userId + " " + digits(phoneNumber));
    }

    /** The registration tokens of the user. */
    public Set<String> registrations(String userId) {
        Set<String> tokens = mRegistrations.get(userId);
        return tokens == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(tokens);
    }

    /** The members of the conversation, or null for an unknown one. */
    public Set<String> members(String conversationId) {
        Conversation conversation = mConversations.get(conversationId);
        return conversation == null ? null : new LinkedHashSet<String>(conversation.members);
    }

    /** The messages of the conversation, oldest first, as the server keeps them. */
    public List<JSONObject> messages(String conversationId) {
        Conversation conversation = mConversations.get(conversationId);
        return conversation == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(conversation.messages);
    }

    /** The FCM data messages sent so far, each with the token it went to ("google.to"). */
    public List<Map<String, String>> pushes() {
        return new ArrayList<Map<String, String>>(mPushes);
    }

    final StandInServer.Endpoint endpoint = new StandInServer.Endpoint() {
        @Override
        public StandInServer.Response answer(StandInServer.Request request) throws IOException {
            String path = request.path.substring("/api/v1/".length()).replace("/:", "/");
            try {
                if (path.startsWith("bots")) {
                    return bots(request, path);
                }
                if (path.equals("user/deep_link")) {
                    String link = mDeepLinks.get(String.valueOf(query(request.query).get("token")));
                    return link == null ? new StandInServer.Response(204, null, null)
                            : json(200, new JSONObject().put("token", query(request.query).get("token")).put("deep_link_url", link));
                }
                String user = mSessions.userOf(request.header("Cookie"));
                // A deregistration names the registration to drop in its body; it needs no session.
                if (user == null && !path.equals("user/deregister")) {
                    return text(403, "Sign in first");
                }
                JSONObject body = request.body.length == 0 ? new JSONObject()
                        : new JSONObject(new String(request.body, "UTF-8"));
                if (path.equals("user/register") || path.equals("user/deregister")) {
                    return registration(user, body, path.endsWith("deregister"));
                }
                if (path.equals("channel/message")) {
                    return message(user, body);
                }
                if (path.startsWith("conversations")) {
                    return conversations(user, request.method, path.split("/"), body);
                }
                if (path.startsWith("contacts")) {
                    return contacts(user, request.method, path, body);
                }
                return text(404, "No endpoint for " + request.path);
            } catch (JSONException e) {
                return text(400, "Bad request: " + e.getMessage());
            }
        }
    };

    /** GET bots/live, bots/preview, and bots?bot_chat_alias= */
    private StandInServer.Response bots(StandInServer.Request request, String path) throws JSONException, IOException {
        JSONArray all = mCatalogue.getJSONArray("chat_agents");
        JSONArray chosen = new JSONArray();
        String alias = query(request.query).get("bot_chat_alias");
        for (int i = 0; i < all.length(); i++) {
            JSONObject bot = all.getJSONObject(i);
            boolean live = bot.optBoolean("live");
            if ((path.equals("bots/live") && live) || (path.equals("bots/preview") && !live)
                    || (path.equals("bots") && bot.getString("chat_alias").equals(alias))) {
                chosen.put(bot);
            }
        }
        if (path.equals("bots") && chosen.length() == 0) {
            return text(404, "No bot " + alias);
        }
        return json(200, new JSONObject().put("chat_agents", chosen).put("themes:v1", mCatalogue.getJSONObject("themes:v1")));
    }

    /** POST user/register and user/deregister: {"user_id","registration_id","device_id"} */
    private StandInServer.Response registration(String user, JSONObject body, boolean deregister) throws JSONException, IOException {
        String userId = body.getString("user_id");
        String token = body.getString("registration_id");
        if (!deregister && !userId.equals(user)) {
            return text(403, "Not signed in as " + userId);
        }
        if (deregister) {
            Set<String> tokens = mRegistrations.get(userId);
            if (tokens != null) {
                tokens.remove(token);
            }
            return json(200, new JSONObject().put("result", "deregistered"));
        }
        Set<String> tokens = mRegistrations.get(userId);
        if (tokens == null) {
            tokens = new LinkedHashSet<String>();
            mRegistrations.put(userId, tokens);
        }
        tokens.add(token);
        Map<String, String> ack = new LinkedHashMap<String, String>();
        ack.put("type", "REGISTRATION_ACK");
        ack.put("to", userId);
        ack.put("registration_id", token);
        send(token, ack);
        return json(200, new JSONObject().put("result", "registered"));
    }

    /**
     * POST channel/message: the user's text (or payload) to a conversation ("channel", or "to"
     * for a one-on-one chat), or the "new-user" status of a user who opened the bot's chat.
     */
    private StandInServer.Response message(String user, JSONObject body) throws JSONException, IOException {
        String from = body.getString("from");
        String conversationId = body.has("channel") ? body.getString("channel") : body.optString("to", null);
        Conversation conversation = conversationId == null ? null : mConversations.get(conversationId);
        if (!from.equals(user)) {
            return text(403, "Not signed in as " + from);
        }
        if (conversation == null || !conversation.members.contains(from)) {
            return text(404, "No conversation " + conversationId + " of " + from);
        }
        JSONObject bot = bot(conversation.botId);
        if (body.has("status")) {
            // A new user of the bot: it says hello, offering its home menu.
            botSays(conversation, bot, "Hi, I'm " + bot.getString("display_name") + ". "
                    + bot.optString("description"));
            return json(200, new JSONObject());
        }
        JSONObject message = body.getJSONObject("message");
        String text = message.optString("text", null);
        String payload = message.optString("payload", null);
        if (text == null && payload == null) {
            return text(400, "A message needs a text or a payload");
        }
        String batchId = "b" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        String timestamp = now();
        JSONObject stored = new JSONObject().put("type", "text").put("text", text == null ? "" : text)
                .put("msg_id", "m" + UUID.randomUUID().toString().replace("-", ""));
        if (payload != null) {
            stored.put("payload", payload);
        }
        conversation.messages.add(new JSONObject(stored.toString()).put("from_user", from).put("timestamp", timestamp));

        // The other people in the conversation see it too.
        Map<String, String> relay = chat(conversation, batchId, timestamp, new JSONArray().put(stored));
        relay.put("from_user", from);
        for (String member : conversation.members) {
            if (!member.equals(from)) {
                sendTo(member, relay, from, text);
            }
        }
        String said = text != null && !text.isEmpty() ? text : payload;
        botSays(conversation, bot, bot.getString("display_name") + " got \"" + said + "\".");
        return json(200, new JSONObject().put("batch_id", batchId).put("timestamp", timestamp)
                .put("messages", new JSONArray().put(stored)));
    }

    /**
     * The bot's message to every member, with its home menu as suggested responses: first a
     * show-typing message, then, TYPING_MS later, the message itself.
     */
    private void botSays(Conversation conversation, JSONObject bot, final String text) throws JSONException {
        JSONArray suggestions = new JSONArray();
        JSONArray menu = bot.optJSONArray("home_menu");
        for (int i = 0; menu != null && i < menu.length(); i++) {
            suggestions.put(menu.getJSONObject(i).getString("text"));
        }
        String timestamp = now();
        JSONObject reply = new JSONObject().put("type", "text").put("text", text)
                .put("msg_id", "m" + UUID.randomUUID().toString().replace("-", ""))
                .put("suggested_responses", suggestions);
        conversation.messages.add(new JSONObject(reply.toString()).put("from_bot", bot.getString("chat_alias"))
                .put("timestamp", timestamp));
        Map<String, String> typing = chat(conversation, "b" + UUID.randomUUID().toString().replace("-", "").substring(0, 12),
                timestamp, new JSONArray().put(new JSONObject().put("type", "show-typing").put("duration_ms", TYPING_MS)));
        typing.put("from_bot", bot.getString("chat_alias"));
        final Map<String, String> data = chat(conversation, "b" + UUID.randomUUID().toString().replace("-", "").substring(0, 12),
                timestamp, new JSONArray().put(reply));
        data.put("from_bot", bot.getString("chat_alias"));
        final List<String> members = new ArrayList<String>(conversation.members);
        final String title = bot.getString("display_name");
        final Application app = ActivityThread.currentApplication();
        for (String member : members) {
            sendTo(member, typing, null, null);
        }
        mTyping.schedule(new TimerTask() {
            @Override
            public void run() {
                // a test that ended meanwhile takes its app's messages with it
                if (ActivityThread.currentApplication() == app) {
                    for (String member : members) {
                        sendTo(member, data, title, text);
                    }
                }
            }
        }, TYPING_MS);
    }

    private Map<String, String> chat(Conversation conversation, String batchId, String timestamp, JSONArray messages) {
        Map<String, String> data = new LinkedHashMap<String, String>();
        data.put("type", conversation.members.size() > 1 ? "GROUP_MESSAGE" : "DIRECT_MESSAGE");
        data.put("channel", conversation.id);
        data.put("batch_id", batchId);
        data.put("timestamp", timestamp);
        data.put("messages", messages.toString());
        return data;
    }

    /**
     * POST conversations {"user_id","bot_chat_alias"}; POST conversations/ID/members
     * {"user_ids"}; DELETE conversations/ID/members/UID (a member leaving or being removed).
     */
    private StandInServer.Response conversations(String user, String method, String[] path, JSONObject body)
            throws JSONException, IOException {
        if (path.length == 1 && "POST".equals(method)) {
            String userId = body.getString("user_id");
            String botId = body.getString("bot_chat_alias");
            if (!userId.equals(user)) {
                return text(403, "Not signed in as " + userId);
            }
            if (bot(botId) == null) {
                return text(404, "No bot " + botId);
            }
            Conversation conversation = new Conversation(botId);
            conversation.members.add(userId);
            mConversations.put(conversation.id, conversation);
            return json(200, new JSONObject().put("conversation_id", conversation.id));
        }
        Conversation conversation = path.length >= 3 ? mConversations.get(path[1]) : null;
        if (conversation == null || !"members".equals(path[2]) || !conversation.members.contains(user)) {
            return text(404, "No such conversation of " + user);
        }
        if (path.length == 3 && "POST".equals(method)) {
            JSONArray userIds = body.getJSONArray("user_ids");
            JSONArray added = new JSONArray();
            for (int i = 0; i < userIds.length(); i++) {
                if (conversation.members.add(userIds.getString(i))) {
                    added.put(new JSONObject().put("user_id", userIds.getString(i)));
                }
            }
            groupEvent(conversation, "GROUP_MEMBER_ADDED", user, added, conversation.members);
            return json(200, new JSONObject().put("result", "added"));
        }
        if (path.length == 4 && "DELETE".equals(method)) {
            String removed = path[3];
            if (!conversation.members.remove(removed)) {
                return text(404, removed + " is no member");
            }
            Set<String> told = new LinkedHashSet<String>(conversation.members);
            told.add(removed);
            groupEvent(conversation, removed.equals(user) ? "GROUP_MEMBER_LEFT" : "GROUP_MEMBER_REMOVED", user,
                    new JSONArray().put(new JSONObject().put("user_id", removed)), told);
            return json(200, new JSONObject().put("result", "removed"));
        }
        return text(405, method + " not allowed here");
    }

    private void groupEvent(Conversation conversation, String type, String actor, JSONArray affected, Set<String> told)
            throws JSONException {
        JSONObject bot = bot(conversation.botId);
        JSONArray members = new JSONArray();
        for (String member : conversation.members) {
            members.put(new JSONObject().put("user_id", member));
        }
        JSONObject groupInfo = new JSONObject().put("name", bot.getString("display_name"))
                .put("bot_chat_alias", conversation.botId).put("members", members);
        Map<String, String> data = new LinkedHashMap<String, String>();
        data.put("type", type);
        data.put("conversation_id", conversation.id);
        data.put("group_info", groupInfo.toString());
        data.put("members", affected.toString());
        data.put("msg_id", "m" + UUID.randomUUID().toString().replace("-", ""));
        data.put("timestamp", now());
        data.put("from_user", actor);
        data.put("batch_id", "b" + UUID.randomUUID().toString().replace("-", "").substring(0, 12));
        for (String member : told) {
            sendTo(member, data, null, null);
        }
    }

    /**
     * POST contacts {"phone_number","user_id"}: sends the user a code for the number; PUT
     * contacts {... "verification_code"}: the right code makes it the user's number; POST
     * contacts/onboarded {"phone_numbers"}: the users whose numbers these are.
     */
    private StandInServer.Response contacts(String user, String method, String path, JSONObject body)
            throws JSONException, IOException {
        if (path.equals("contacts/onboarded") && "POST".equals(method)) {
            JSONArray numbers = body.getJSONArray("phone_numbers");
            JSONArray contacts = new JSONArray();
            for (int i = 0; i < numbers.length(); i++) {
                String owner = ownerOf(numbers.getString(i));
                if (owner != null) {
                    contacts.put(new JSONObject().put("user_id", owner).put("phone_number", numbers.getString(i)));
                }
            }
            return json(200, new JSONObject().put("contacts", contacts));
        }
        String userId = body.getString("user_id");
        String phone = digits(body.getString("phone_number"));
        if (!userId.equals(user)) {
            return text(403, "Not signed in as " + userId);
        }
        if (phone.length() < 7) {
            return text(400, "Not a phone number");
        }
        if ("POST".equals(method)) {
            mCodes.put(userId + " " + phone, String.valueOf(100000 + mRandom.nextInt(900000)));
            return json(200, new JSONObject().put("result", "sent"));
        }
        if ("PUT".equals(method)) {
            String code = mCodes.get(userId + " " + phone);
            if (code == null || !code.equals(body.optString("verification_code"))) {
                return text(400, "Wrong code");
            }
            mCodes.remove(userId + " " + phone);
            mPhones.put(phone, userId);
            return json(200, new JSONObject().put("result", "verified"));
        }
        return text(405, method + " not allowed here");
    }

    /** The user with this number; numbers match with or without the country code. */
    private String ownerOf(String number) {
        String wanted = digits(number);
        for (Map.Entry<String, String> phone : mPhones.entrySet()) {
            String known = phone.getKey();
            if (wanted.length() >= 7 && (known.endsWith(wanted) || wanted.endsWith(known))) {
                return phone.getValue();
            }
        }
        return null;
    }

    /** Sends to every registration of the member, with a notification line when there is one. */
    private void sendTo(String member, Map<String, String> data, String title, String body) {
        Map<String, String> message = new LinkedHashMap<String, String>(data);
        message.put("to", member);
        if (title != null) {
            try {
                message.put("notification", new JSONObject().put("title", title).put("body", body).put("badge", "1").toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        for (String token : registrations(member)) {
            send(token, message);
        }
    }

    /** FCM: the data message to the token; this device's token gets it delivered. */
    private void send(String token, Map<String, String> data) {
        final Map<String, String> message = new LinkedHashMap<String, String>(data);
        message.put("google.to", token);
        message.put("from", HOST);
        mPushes.add(message);
        final Application app = ActivityThread.currentApplication();
        if (app == null || !token.equals(FirebaseInstanceId.getInstance().getToken())) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
                intent.setPackage(app.getPackageName());
                for (Map.Entry<String, String> entry : message.entrySet()) {
                    intent.putExtra(entry.getKey(), entry.getValue());
                }
                app.startService(intent);
            }
        });
    }

    private JSONObject bot(String botId) throws JSONException {
        JSONArray all = mCatalogue.getJSONArray("chat_agents");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("chat_alias").equals(botId)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String digits(String number) {
        return number == null ? "" : number.replaceAll("[^0-9]", "");
    }

    private static Map<String, String> query(String query) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return values;
    }

    private static StandInServer.Response json(int status, JSONObject body) throws IOException {
        return new StandInServer.Response(status, "application/json", body.toString().getBytes("UTF-8"));
    }

    private static StandInServer.Response text(int status, String message) throws IOException {
        return new StandInServer.Response(status, "text/plain", message.getBytes("UTF-8"));
    }

    private static String read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return new String(StandInServer.readAll(in), "UTF-8");
        } finally {
            in.close();
        }
    }
}
