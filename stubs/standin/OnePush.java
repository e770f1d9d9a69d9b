/*
 * Stand-in for the push subscription service (onepush.query.yahoo.com /v1/public/yql): the YQL
 * statements the push SDK posts (form field q) on subscriptions and application attributes. It
 * issues crumbs per cookie (user subscriptions need them), keeps the subscriptions and attributes
 * it is sent, answers lists from them, and sends a notification a test asks for to the subscribed
 * devices of the push agent's channel through the notification socket.
 */
package standin;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OnePush {

    private static final Pattern CONDITION = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|'([^']*)')");
    private static final Pattern VALUE = Pattern.compile("\"([^\"]*)\"|'([^']*)'");
    private static final Pattern INSERT = Pattern.compile("insert into onepush\\.(\\w+)\\(([^)]*)\\)\\s*values\\((.*)\\)",
            Pattern.DOTALL);

    private final Push mPush;
    /** Each subscription as its columns, with the token issued and the user (for user ones). */
    private final List<Map<String, String>> mSubscriptions = new CopyOnWriteArrayList<Map<String, String>>();
    /** channel type + "/" + channel id, to the attributes set for it */
    private final Map<String, Map<String, String>> mAttributes = new ConcurrentHashMap<String, Map<String, String>>();
    /** cookie to the crumb issued for it */
    private final Map<String, String> mCrumbs = new ConcurrentHashMap<String, String>();
    private int mMid;

    OnePush(Push push) {
        mPush = push;
    }

    /** The subscriptions kept so far, each as its columns plus "token" (and "user"). */
    public List<Map<String, String>> subscriptions() {
        return new ArrayList<Map<String, String>>(mSubscriptions);
    }

    /** The attributes set for a channel. */
    public Map<String, String> attributes(String channelType, String channelId) {
        Map<String, String> attributes = mAttributes.get(channelType + "/" + channelId);
        return attributes == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(attributes);
    }

    /**
     * Sends the payload, with meta.topic and meta.mid set, to every push agent channel subscribed to
     * the producer's topic; returns how many devices it reached.
     */
    public synchronized int send(String producer, String topic, JSONObject payload) throws IOException, JSONException {
        int reached = 0;
        for (Map<String, String> subscription : mSubscriptions) {
            if ("tcp".equals(subscription.get("channel_type")) && producer.equals(subscription.get("producer_id"))
                    && topic.equals(subscription.get("target_id"))) {
                JSONObject content = new JSONObject(payload.toString());
                JSONObject meta = content.optJSONObject("meta");
                if (meta == null) {
                    meta = new JSONObject();
                    content.put("meta", meta);
                }
                meta.put("topic", topic).put("mid", String.valueOf(++mMid));
                if (mPush.send(subscription.get("channel_id"), producer, topic, content.toString())) {
                    reached++;
                }
            }
        }
        return reached;
    }

    final StandInServer.Endpoint yql = new StandInServer.Endpoint() {
        @Override
        public StandInServer.Response answer(StandInServer.Request request) throws IOException {
            String q = form(new String(request.body, "UTF-8")).get("q");
            if (!"POST".equals(request.method) || q == null) {
                return error(400, "{\"ret_code\":-2,\"msg\":\"missing query\"}");
            }
            try {
                return execute(q.trim(), request.header("Cookie"));
            } catch (JSONException e) {
                return error(400, "{\"ret_code\":-3,\"msg\":\"bad query\"}");
            }
        }
    };

    private synchronized StandInServer.Response execute(String q, String cookie) throws IOException, JSONException {
        Map<String, String> fields = q.startsWith("insert") ? insertValues(q) : conditions(q);
        boolean subscriptions = q.contains("onepush.subscriptions");
        if (fields == null) {
            return error(400, "{\"ret_code\":-3,\"msg\":\"unknown statement\"}");
        }
        if (subscriptions && "true".equals(fields.get("issue_crumb"))) {
            if (cookie == null) {
                return error(401, "{\"ret_code\":-1,\"msg\":\"no cookie\"}");
            }
            String crumb = mCrumbs.get(cookie);
            if (crumb == null) {
                crumb = UUID.randomUUID().toString().substring(0, 11);
                mCrumbs.put(cookie, crumb);
            }
            return results(new JSONObject().put("crumb", crumb));
        }
        boolean needsCrumb = "user".equals(fields.get("target_type")) || fields.containsKey("token");
        if (needsCrumb && (cookie == null || !mCrumbs.containsKey(cookie) || !mCrumbs.get(cookie).equals(fields.get("crumb")))) {
            return error(401, "{\"ret_code\":-1,\"msg\":\"Unauthorized: invalid crumb\"}");
        }
        if (!subscriptions) {
            return attributes(q, fields);
        }
        // A user subscription is the cookie's user's; its delete names it by channel and topic (the
        // SDK unsubscribes with a placeholder cookie, once the account's cookies are gone).
        if (needsCrumb && fields.containsKey("target_type") && !q.startsWith("delete")) {
            fields.put("user", "u" + Integer.toHexString(cookie.hashCode()));
        }
        fields.remove("crumb");
        if (q.startsWith("insert")) {
            Map<String, String> subscription = find(fields);
            if (subscription == null) {
                subscription = fields;
                subscription.put("token", UUID.randomUUID().toString());
                mSubscriptions.add(subscription);
            }
            return results(new JSONObject().put("token", subscription.get("token")));
        } else if (q.startsWith("delete")) {
            int deleted = 0;
            for (Map<String, String> subscription = find(fields); subscription != null; subscription = find(fields)) {
                mSubscriptions.remove(subscription);
                deleted++;
            }
            return results(new JSONObject().put("deleted", deleted));
        } else {
            JSONArray regInfos = new JSONArray();
            for (Map<String, String> subscription : mSubscriptions) {
                if (matches(subscription, fields)) {
                    String target = subscription.get("target_id");
                    if ("user".equals(subscription.get("target_type"))) {
                        String topic = subscription.get("topic");
                        target = subscription.get("user") + (topic == null || topic.isEmpty() ? "" : "/" + topic);
                    }
                    regInfos.put(new JSONObject().put("target_id", target));
                }
            }
            return results(new JSONObject().put("regInfos", regInfos));
        }
    }

    private StandInServer.Response attributes(String q, Map<String, String> fields) throws IOException, JSONException {
        String channel = fields.get("channel_type") + "/" + fields.get("channel_id");
        Map<String, String> attributes = mAttributes.get(channel);
        if (attributes == null) {
            attributes = new ConcurrentHashMap<String, String>();
            mAttributes.put(channel, attributes);
        }
        if (q.startsWith("insert")) {
            JSONObject set = new JSONObject(fields.get("attributes"));
            for (Iterator<String> keys = set.keys(); keys.hasNext(); ) {
                String key = keys.next();
                attributes.put(key, set.getString(key));
            }
            return results(new JSONObject().put("count", attributes.size()));
        } else if (q.startsWith("delete")) {
            JSONArray unset = new JSONArray(fields.get("attributes"));
            for (int i = 0; i < unset.length(); i++) {
                attributes.remove(unset.getString(i));
            }
            return results(new JSONObject().put("count", attributes.size()));
        }
        return results(new JSONObject(attributes));
    }

    /** The kept subscription the fields name exactly (a user subscription by its topic too). */
    private Map<String, String> find(Map<String, String> fields) {
        for (Map<String, String> subscription : mSubscriptions) {
            if (matches(subscription, fields) && (!"user".equals(fields.get("target_type"))
                    || emptyIfNull(fields.get("topic")).equals(emptyIfNull(subscription.get("topic"))))) {
                return subscription;
            }
        }
        return null;
    }

    /** Whether the subscription has the value of every field but the device ID. */
    private static boolean matches(Map<String, String> subscription, Map<String, String> fields) {
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (!field.getKey().equals("device_id") && !field.getValue().equals(subscription.get(field.getKey()))) {
                return false;
            }
        }
        return true;
    }

    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }

    /** The name="value" conditions of a select or delete. */
    private static Map<String, String> conditions(String q) {
        int where = q.indexOf(" where ");
        if (where < 0) {
            return null;
        }
        Map<String, String> fields = new LinkedHashMap<String, String>();
        Matcher m = CONDITION.matcher(q.substring(where));
        while (m.find()) {
            fields.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        }
        return fields;
    }

    /** The columns and values of an insert. */
    private static Map<String, String> insertValues(String q) {
        Matcher insert = INSERT.matcher(q);
        if (!insert.matches()) {
            return null;
        }
        String[] columns = insert.group(2).split(",");
        Matcher value = VALUE.matcher(insert.group(3));
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String column : columns) {
            if (!value.find()) {
                return null;
            }
            fields.put(column.trim(), value.group(1) != null ? value.group(1) : value.group(2));
        }
        return fields;
    }

    private static StandInServer.Response results(JSONObject json) throws IOException, JSONException {
        JSONObject reply = new JSONObject().put("query",
                new JSONObject().put("count", 1).put("results", new JSONObject().put("json", json)));
        return new StandInServer.Response(200, "application/json", reply.toString().getBytes("UTF-8"));
    }

    private static StandInServer.Response error(int status, String description) throws IOException {
        try {
            JSONObject reply = new JSONObject().put("error",
                    new JSONObject().put("status", String.valueOf(status)).put("description", description));
            return new StandInServer.Response(status, "application/json", reply.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}
