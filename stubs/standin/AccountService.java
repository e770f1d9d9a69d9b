/*
 * Stand-in for the sign-in service the account SDK calls (a plain stand-in: it lets the code run).
 * - login host (login.yahoo.com): the sign-in page (GET /) and its form (POST /: username,
 *   passwd, .done). A first sign-in registers the user with that password; a later one must give
 *   it. The sign-up page (GET and POST /account/create) registers a user name not taken yet. An
 *   accepted sign-in or sign-up is sent on to the .done address with a one-time SLCC. The
 *   credentials exchange (POST /auth/2.0/credentials) turns an SLCC or a token into a session:
 *   cookies (Y and T name the session), crumbs and, for an SLCC, a token; a user flagged for
 *   migration gets, for a token, result 1261 with a provisional session and the upgrade page
 *   (GET and POST /account/upgrade, which on that session hands off like a sign-in and ends the
 *   flag). The account info groups
 *   (GET /account/nav/groups) need a live session (else 403), as do the account pages
 *   (GET /account/personalinfo, /account/security, /account/activity).
 *   Account Key: a sign-in elsewhere opens a request (requestAccountKey, which gives the push
 *   notification the service sends); the authorization page (GET /account/module/authorize, live
 *   session) lists the user's open requests; the user answers one with POST
 *   /account/authorize/{id}/yes or /no (live session and its crumb; once, before it expires).
 * - api.login.yahoo.com: sign-out (POST /api/v1/users/me/signout, ends the session; with the
 *   session's crumb), the legal links (GET /api/v1/legal/links, in the language asked) and the
 *   device's acknowledgement of an Account Key notification (POST /api/v1/account-key/{id}/ack).
 * - legal pages (legalredirect.yahoo.com): the terms (/utos) and the privacy policy (/privacy).
 * - edit host (edit.yahoo.com): the contact channel page (GET /progreg/commchannel) and its form
 *   (POST with a live session: type "ph" or "em", value, .done), which keeps the number or address
 *   on the user and sends the browser on to .done with status=success.
 * - profile service (ws.progrss.yahoo.com): the session's profile (GET .../user/me/profile), a
 *   nickname change (POST .../user/{guid}/profile), a picture upload (multipart POST
 *   .../user/{guid}/profile/imagepool) and the pictures (GET /progrss/v1/image/{id}). Each user
 *   starts with a plain one-colour picture.
 * - linked-account store (ws.credentials.example): a user's linked credentials (GET
 *   .../user/{guid}/credentials) and unlinking one (DELETE .../user/{guid}/credential/{spid}).
 *   The SDK sends its cookies only to yahoo.com hosts, so this one goes by the guid alone.
 * - the captive-portal probe (http://clients3.google.com/generate_204): 204, or while a portal is
 *   set, a redirect to it.
 */
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccountService {

    static final String LOGIN = "login.yahoo.com";
    static final String API = "api.login.yahoo.com";
    static final String PROFILE = "ws.progrss.yahoo.com";
    static final String LEGAL = "legalredirect.yahoo.com";
    static final String EDIT = "edit.yahoo.com";
    static final String CREDENTIALS = "ws.credentials.example";
    static final String PROBE = "clients3.google.com";

    /** What an Account Key request asks */
    static final String ALERT = "Is it you signing in on another device?";

    /** Seconds a session's T cookie lasts */
    private static final long SESSION_SECONDS = 24 * 3600;

    /** A registered user. */
    static final class User {
        final String login;
        final String password;
        final String guid = UUID.randomUUID().toString().replace("-", "").substring(0, 26).toUpperCase();
        final long memberSince = System.currentTimeMillis() / 1000;
        volatile String nickname;
        volatile String imageId;
        /** Flagged for migration: a token sign-in must go through the upgrade page first */
        volatile boolean migrate;
        /** contact channel type ("ph", "em") to its value */
        final Map<String, String> channels = new ConcurrentHashMap<String, String>();
        /** spid to {type, email} */
        final Map<String, String[]> linked = new LinkedHashMap<String, String[]>();

        User(String login, String password) {
            this.login = login;
            this.password = password;
            this.nickname = login;
        }
    }

    /** An Account Key request: a sign-in elsewhere waiting for the user's answer. */
    static final class KeyRequest {
        final String id = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        final User user;
        final long expires;
        volatile String answer;
        volatile JSONObject ack;

        KeyRequest(User user, long expires) {
            this.user = user;
            this.expires = expires;
        }
    }

    /** A signed-in session, named by the Y and T cookies. */
    static final class Session {
        final String id = UUID.randomUUID().toString().replace("-", "");
        final String crumb = UUID.randomUUID().toString().substring(0, 11);
        final String tcrumb = UUID.randomUUID().toString().substring(0, 11);
        final User user;
        /** Only good for the upgrade page */
        final boolean provisional;
        volatile boolean live = true;

        Session(User user, boolean provisional) {
            this.user = user;
            this.provisional = provisional;
        }
    }

    private final Map<String, User> mUsers = new ConcurrentHashMap<String, User>();
    private final Map<String, User> mSlccs = new ConcurrentHashMap<String, User>();
    private final Map<String, User> mTokens = new ConcurrentHashMap<String, User>();
    private final Map<String, Session> mSessions = new ConcurrentHashMap<String, Session>();
    private final Map<String, byte[]> mImages = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, KeyRequest> mKeyRequests = new ConcurrentHashMap<String, KeyRequest>();
    private volatile String mPortal;

    /** Ends every session of the user, as the service does when cookies expire. */
    public void expireSessions(String login) {
        for (Session session : mSessions.values()) {
            if (session.user.login.equals(login)) {
                session.live = false;
            }
        }
    }

    /** Revokes the user's tokens, as the service does when the user signs out everywhere. */
    public void revokeTokens(String login) {
        for (Map.Entry<String, User> token : mTokens.entrySet()) {
            if (token.getValue().login.equals(login)) {
                mTokens.remove(token.getKey());
            }
        }
    }

    /** Links a mailbox ("mailbox") or social ("social") credential to the user; returns its spid. */
    public String link(String login, String type, String email) {
        User user = mUsers.get(login);
        String spid = UUID.randomUUID().toString().substring(0, 8);
        synchronized (user.linked) {
            user.linked.put(spid, new String[] {type, email});
        }
        return spid;
    }

    /** Flags the user for migration: the next token sign-in is sent to the upgrade page. */
    public void flagForMigration(String login) {
        mUsers.get(login).migrate = true;
    }

    /** The user's nickname as stored, or null for an unknown user. */
    public String nickname(String login) {
        User user = mUsers.get(login);
        return user == null ? null : user.nickname;
    }

    /**
     * Opens an Account Key request for the user, valid for that long, and returns the push
     * notification the service sends about it (meta: yid, topic; data: alert, auth_info).
     */
    public JSONObject requestAccountKey(String login, long validMillis) throws JSONException {
        KeyRequest request = new KeyRequest(mUsers.get(login), System.currentTimeMillis() + validMillis);
        mKeyRequests.put(request.id, request);
        java.text.SimpleDateFormat iso = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US);
        iso.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        JSONObject info = new JSONObject().put("path", "account/module/authorize?request=" + request.id)
                .put("yes", "account/authorize/" + request.id + "/yes").put("no", "account/authorize/" + request.id + "/no")
                .put("ack", "api/v1/account-key/" + request.id + "/ack").put("alias", login)
                .put("request_id", request.id).put("expiry_time", iso.format(new java.util.Date(request.expires)));
        return new JSONObject().put("meta", new JSONObject().put("yid", login).put("topic", "auth"))
                .put("data", new JSONObject().put("alert", ALERT).put("auth_info", info));
    }

    /** The user's answer to the Account Key request ("yes" or "no"), or null while there is none. */
    public String accountKeyAnswer(String requestId) {
        return mKeyRequests.get(requestId).answer;
    }

    /** The statistics the device acknowledged the request's notification with, or null. */
    public JSONObject accountKeyAck(String requestId) {
        return mKeyRequests.get(requestId).ack;
    }

    /** The user's contact channel of the type ("ph" or "em") as kept, or null. */
    public String commChannel(String login, String type) {
        return mUsers.get(login).channels.get(type);
    }

    /** While set, the captive-portal probe is redirected to this page. */
    public void setPortal(String portalUrl) {
        mPortal = portalUrl;
    }

    void register(StandInServer server) {
        server.on(LOGIN, "/", login);
        server.on(API, "/api/v1/", api);
        server.on(PROFILE, "/progrss/v1/", profile);
        server.on(LEGAL, "/", legal);
        server.on(EDIT, "/progreg/commchannel", commChannel);
        server.on(CREDENTIALS, "/progrss/v1/credstore/user/", credentials);
        server.on(PROBE, "/generate_204", probe);
    }

    final StandInServer.Endpoint login = new JsonEndpoint() {
        @Override
        StandInServer.Response reply(StandInServer.Request request) throws IOException, JSONException {
            if ("/auth/2.0/credentials".equals(request.path) && "POST".equals(request.method)) {
                return credentials(request);
            }
            if (request.path.startsWith("/account/authorize/") && "POST".equals(request.method)) {
                return answerAccountKey(request);
            }
            if ("/account/module/authorize".equals(request.path)) {
                Session session = session(request);
                return session == null ? error(401, "Not signed in") : authorizePage(session);
            }
            if (request.path.matches("/account/(personalinfo|security|activity)")) {
                Session session = session(request);
                return session == null ? error(401, "Not signed in") : accountPage(request.path, session.user);
            }
            if ("/account/nav/groups".equals(request.path)) {
                Session session = session(request);
                return session == null ? error(403, "Session expired") : json(200, groups(session.user));
            }
            if ("/".equals(request.path)) {
                return "POST".equals(request.method) ? signIn(form(request.body)) : page("/", query(request.query), null);
            }
            if ("/account/upgrade".equals(request.path)) {
                return "POST".equals(request.method) ? upgrade(request) : page(request.path, query(request.query), null);
            }
            if ("/account/create".equals(request.path)) {
                return "POST".equals(request.method) ? signUp(form(request.body))
                        : page(request.path, query(request.query), null);
            }
            return error(404, "No page " + request.path);
        }
    };

    final StandInServer.Endpoint api = new JsonEndpoint() {
        @Override
        StandInServer.Response reply(StandInServer.Request request) throws IOException, JSONException {
            Map<String, String> query = query(request.query);
            if ("/api/v1/legal/links".equals(request.path)) {
                String lang = query.containsKey("lang") ? query.get("lang") : "en-US";
                JSONObject links = new JSONObject();
                put(links, "utos", "https://legalredirect.yahoo.com/utos?lang=" + lang);
                put(links, "privacy", "https://legalredirect.yahoo.com/privacy?lang=" + lang);
                return json(200, new JSONObject().put("response", new JSONObject().put("links", links)));
            }
            if (request.path.startsWith("/api/v1/account-key/") && request.path.endsWith("/ack")) {
                Session session = session(request);
                KeyRequest key = mKeyRequests.get(request.path.split("/")[4]);
                if (session == null || key == null || key.user != session.user) {
                    return error(session == null ? 401 : 404, "No such request");
                }
                key.ack = parse(request.body);
                return json(200, new JSONObject());
            }
            if ("/api/v1/users/me/signout".equals(request.path) && "POST".equals(request.method)) {
                Session session = session(request);
                if (session == null) {
                    return error(401, "Not signed in");
                }
                if (!session.crumb.equals(query.get("crumb"))) {
                    return error(403, "Invalid crumb");
                }
                session.live = false;
                JSONObject body = parse(request.body);
                if (body != null && body.optBoolean("force")) {
                    revokeTokens(session.user.login);
                }
                return json(200, new JSONObject().put("response", new JSONObject().put("signedOut", true)));
            }
            return error(404, "No API " + request.path);
        }
    };

    final StandInServer.Endpoint profile = new JsonEndpoint() {
        @Override
        StandInServer.Response reply(StandInServer.Request request) throws IOException, JSONException {
            String[] path = request.path.split("/");
            // "", "progrss", "v1", "image"|"user", ...
            if (path.length == 5 && "image".equals(path[3])) {
                byte[] image = mImages.get(path[4]);
                return image == null ? error(404, "No image") : new StandInServer.Response(200, "image/png", image);
            }
            if (path.length < 6 || !"user".equals(path[3]) || !"profile".equals(path[5])) {
                return error(404, "No profile API " + request.path);
            }
            Session session = session(request);
            if (session == null) {
                return error(401, "Not signed in");
            }
            User user = session.user;
            if (!"me".equals(path[4]) && !user.guid.equals(path[4])) {
                return error(403, "Not this user's profile");
            }
            if (path.length == 7 && "imagepool".equals(path[6]) && "POST".equals(request.method)) {
                byte[] image = part(request, "image_file");
                if (image == null || image.length == 0) {
                    return error(400, "No image_file");
                }
                String id = UUID.randomUUID().toString();
                mImages.put(id, image);
                user.imageId = id;
                return json(200, new JSONObject().put("image", new JSONObject().put("imageUrl", imageUrl(user))));
            }
            if ("POST".equals(request.method)) {
                JSONObject body = parse(request.body);
                JSONObject changes = body == null ? null : body.optJSONObject("profile");
                if (changes == null) {
                    return error(400, "No profile");
                }
                if (changes.has("nickname")) {
                    user.nickname = changes.optString("nickname");
                }
            }
            return json(200, new JSONObject().put("profile", profile(user)));
        }
    };

    final StandInServer.Endpoint legal = new JsonEndpoint() {
        @Override
        StandInServer.Response reply(StandInServer.Request request) throws IOException, JSONException {
            String title = "/utos".equals(request.path) ? "Terms of Service"
                    : "/privacy".equals(request.path) ? "Privacy Policy" : null;
            return title == null ? error(404, "No page " + request.path) : html(200, "<h1>" + title + "</h1>");
        }
    };

    final StandInServer.Endpoint commChannel = new JsonEndpoint() {
        @Override
        StandInServer.Response reply(StandInServer.Request request) throws IOException, JSONException {
            if ("GET".equals(request.method)) {
                return channelPage(query(request.query), null);
            }
            Session session = session(request);
            if (session == null) {
                return error(401, "Not signed in");
            }
            Map<String, String> form = form(request.body);
            String type = "ph".equals(form.get("type")) ? "ph" : "em";
            String value = form.get("value");
            if (isEmpty(form.get(".done")) || isEmpty(value)
                    || !value.matches("ph".equals(type) ? "\\+?[0-9 ]{6,}" : "[^@ ]+@[^@ ]+")) {
                return channelPage(form, "ph".equals(type) ? "Enter a phone number." : "Enter an email address.");
            }
            session.user.channels.put(type, value);
            String location = form.get(".done") + (form.get(".done").contains("?") ? "&" : "?") + "status=success";
            return new StandInServer.Response(302, "text/html", bytes("<a href=\"" + location + "\">Continue</a>"),
                    "Location", location);
        }
    };

    final StandInServer.Endpoint credentials = new JsonEndpoint() {
        @Override
        StandInServer.Response reply(StandInServer.Request request) throws IOException, JSONException {
            // /progrss/v1/credstore/user/{guid}/credentials, or .../credential/{spid}
            String[] path = request.path.split("/");
            User user = path.length > 5 ? byGuid(path[5]) : null;
            if (user == null) {
                return error(404, "No such user");
            }
            if ("GET".equals(request.method) && path.length == 7 && "credentials".equals(path[6])) {
                JSONArray list = new JSONArray();
                synchronized (user.linked) {
                    for (Map.Entry<String, String[]> linked : user.linked.entrySet()) {
                        JSONObject credential = new JSONObject();
                        put(credential, "spid", linked.getKey());
                        put(credential, "type", linked.getValue()[0]);
                        put(credential, "email", linked.getValue()[1]);
                        list.put(new JSONObject().put("credential", credential));
                    }
                }
                return json(200, new JSONObject().put("results", new JSONObject().put("credentials", list)));
            }
            if ("DELETE".equals(request.method) && path.length == 8 && "credential".equals(path[6])) {
                synchronized (user.linked) {
                    return user.linked.remove(path[7]) == null ? error(404, "No such credential")
                            : new StandInServer.Response(204, null, null);
                }
            }
            return error(405, "Not supported");
        }
    };

    final StandInServer.Endpoint probe = new JsonEndpoint() {
        @Override
        StandInServer.Response reply(StandInServer.Request request) throws IOException, JSONException {
            String portal = mPortal;
            // The public generate_204 endpoint always answers 204 with an empty body. The redirect
            // below stands for a captive portal intercepting the probe, and it happens only while
            // setPortal has set a page.
            if (portal == null) {
                return new StandInServer.Response(204, null, null);
            }
            return new StandInServer.Response(302, "text/html", bytes("<a href=\"" + portal + "\">Sign in</a>"),
                    "Location", portal);
        }
    };

    /** An endpoint answering with JSON; a JSON fault is answered 500. */
    private abstract static class JsonEndpoint implements StandInServer.Endpoint {
        @Override
        public final StandInServer.Response answer(StandInServer.Request request) throws IOException {
            try {
                return reply(request);
            } catch (JSONException e) {
                return new StandInServer.Response(500, "text/plain", bytes(String.valueOf(e.getMessage())));
            }
        }

        abstract StandInServer.Response reply(StandInServer.Request request) throws IOException, JSONException;
    }

    /** An account page: what the user's account holds on it */
    private StandInServer.Response accountPage(String path, User user) throws IOException {
        String body = path.endsWith("personalinfo") ? "<h1>Personal info</h1><p>" + escape(user.nickname) + "</p><p>Member since "
                + user.memberSince + "</p>" : path.endsWith("security") ? "<h1>Security</h1><p>" + escape(user.login)
                + "</p><p>Change your password</p>" : "<h1>Recent activity</h1><p>" + escape(user.login) + "</p>";
        return html(200, body);
    }

    /** The contact channel page: a form posting back to it with the type and .done kept */
    private StandInServer.Response channelPage(Map<String, String> params, String error) throws IOException {
        String type = "ph".equals(params.get("type")) ? "ph" : "em";
        String done = params.containsKey(".done") ? params.get(".done") : "";
        return html(error == null ? 200 : 400, (error == null ? "" : "<p class=\"error\">" + error + "</p>")
                + "<form method=\"post\" action=\"/progreg/commchannel\">"
                + "<input type=\"hidden\" name=\".done\" value=\"" + escape(done) + "\">"
                + "<input type=\"hidden\" name=\"type\" value=\"" + type + "\">"
                + "<input name=\"value\"><button type=\"submit\">Verify</button></form>");
    }

    private static StandInServer.Response html(int status, String body) throws IOException {
        return new StandInServer.Response(status, "text/html; charset=utf-8", bytes("<html><body>" + body + "</body></html>"));
    }

    /** The sign-in or sign-up page: a form posting back to it, with the .done address kept. */
    private StandInServer.Response page(String action, Map<String, String> query, String error)
            throws IOException, JSONException {
        String done = query.containsKey(".done") ? query.get(".done") : "";
        String login = query.containsKey("login") ? query.get("login") : query.containsKey("username") ? query.get("username") : "";
        String html = "<html><body>" + (error == null ? "" : "<p class=\"error\">" + error + "</p>")
                + "<form method=\"post\" action=\"" + action + "\">"
                + "<input type=\"hidden\" name=\".done\" value=\"" + escape(done) + "\">"
                + "<input name=\"username\" value=\"" + escape(login) + "\">"
                + "<input name=\"passwd\" type=\"password\">"
                + "<button type=\"submit\">Sign in</button></form></body></html>";
        return new StandInServer.Response(error == null ? 200 : 401, "text/html; charset=utf-8", bytes(html));
    }

    private StandInServer.Response signIn(Map<String, String> form) throws IOException, JSONException {
        String login = form.get("username");
        String password = form.get("passwd");
        String done = form.get(".done");
        if (isEmpty(login) || isEmpty(password) || isEmpty(done)) {
            return page("/", form, "Enter your user name and password.");
        }
        User user = mUsers.get(login);
        // An unknown user name is registered here with the password it came with, so any name and
        // password sign in on first use. The public sign-in service refuses a user name that has
        // no account.
        if (user == null) {
            user = register(login, password);
        } else if (!user.password.equals(password)) {
            return page("/", form, "Wrong user name or password.");
        }
        return handoff(user, done);
    }

    private StandInServer.Response signUp(Map<String, String> form) throws IOException, JSONException {
        String login = form.get("username");
        if (isEmpty(login) || isEmpty(form.get("passwd")) || isEmpty(form.get(".done"))) {
            return page("/account/create", form, "Choose a user name and password.");
        }
        synchronized (mUsers) {
            if (mUsers.containsKey(login)) {
                return page("/account/create", form, "That user name is taken.");
            }
            return handoff(register(login, form.get("passwd")), form.get(".done"));
        }
    }

    private User register(String login, String password) throws IOException {
        User user = new User(login, password);
        user.imageId = UUID.randomUUID().toString();
        mImages.put(user.imageId, picture(user));
        mUsers.put(login, user);
        return user;
    }

    /** POST /account/upgrade on a provisional session: the account is upgraded and signed in */
    private StandInServer.Response upgrade(StandInServer.Request request) throws IOException, JSONException {
        Map<String, String> form = form(request.body);
        Session session = session(request, true);
        if (session == null || !session.user.migrate) {
            return page(request.path, form, "Sign in again to upgrade your account.");
        }
        if (isEmpty(form.get(".done"))) {
            return page(request.path, form, "Something went wrong.");
        }
        session.user.migrate = false;
        session.live = false;
        return handoff(session.user, form.get(".done"));
    }

    /** Sends the browser on to the done address with a one-time SLCC for the user. */
    private StandInServer.Response handoff(User user, String done) throws IOException {
        String slcc = UUID.randomUUID().toString().replace("-", "");
        mSlccs.put(slcc, user);
        String location = done + (done.contains("?") ? "&" : "?") + "slcc=" + slcc;
        return new StandInServer.Response(302, "text/html", bytes("<a href=\"" + location + "\">Continue</a>"),
                "Location", location);
    }

    /** Result 1242 refuses an SLCC not issued (or used already), 1225 a token not issued (or revoked). */
    private StandInServer.Response credentials(StandInServer.Request request) throws IOException, JSONException {
        JSONObject body = parse(request.body);
        if (body == null) {
            return error(400, "Not JSON");
        }
        User user;
        String token = null;
        if (body.has("slcc")) {
            user = mSlccs.remove(body.optString("slcc"));
            if (user == null) {
                return json(200, new JSONObject().put("result", 1242));
            }
            token = UUID.randomUUID().toString().replace("-", "");
            mTokens.put(token, user);
        } else if (body.has("token")) {
            user = mTokens.get(body.optString("token"));
            if (user == null) {
                return json(200, new JSONObject().put("result", 1225));
            }
        } else {
            return error(400, "No slcc or token");
        }
        boolean migrate = body.has("token") && user.migrate;
        Session session = new Session(user, migrate);
        mSessions.put(session.id, session);
        Map<String, String> sent = cookies(request.header("Cookie"));
        String domain = "; path=/; domain=.yahoo.com";
        JSONObject cookies = new JSONObject();
        put(cookies, "Y", "v=1&n=" + session.id + "&l=" + user.login + domain);
        put(cookies, "T", "z=" + session.id + "&a=" + user.guid + domain);
        put(cookies, "SSL", "v=1&s=" + session.id + domain + "; secure");
        put(cookies, "B", (sent.containsKey("B") ? sent.get("B") : UUID.randomUUID().toString().substring(0, 13)) + domain);
        put(cookies, "F", (sent.containsKey("F") ? sent.get("F") : "a=" + UUID.randomUUID().toString().substring(0, 8)) + domain);
        put(cookies, "FS", (sent.containsKey("FS") ? sent.get("FS") : "v=1&d=" + UUID.randomUUID().toString().substring(0, 8))
                + "; path=/; domain=.login.yahoo.com; secure");
        put(cookies, "AO", "u=1" + domain);
        JSONObject reply = new JSONObject();
        reply.put("result", migrate ? 1261 : 0);
        if (migrate) {
            put(reply, "tumblrMigrationUri", "https://" + LOGIN + "/account/upgrade");
        }
        put(reply, "alias", user.login);
        put(reply, "login", user.login);
        put(reply, "token", token);
        reply.put("cookies", cookies);
        // This expiry is only reported. Sessions in this stub never lapse when it passes; they end
        // only through expireSessions, sign-out or the upgrade. The public service stops honouring
        // the session's cookies once they expire.
        reply.put("tcookieexp", System.currentTimeMillis() / 1000 + SESSION_SECONDS);
        put(reply, "crumb", session.crumb);
        put(reply, "tcrumb", session.tcrumb);
        return json(200, reply);
    }

    /** The user's open Account Key requests, each with its Yes and No */
    private StandInServer.Response authorizePage(Session session) throws IOException {
        StringBuilder html = new StringBuilder("<html><body>");
        for (KeyRequest key : mKeyRequests.values()) {
            if (key.user == session.user && key.answer == null && System.currentTimeMillis() <= key.expires) {
                String answer = "/account/authorize/" + key.id + "/";
                html.append("<p>" + ALERT + "</p><form method=\"post\" action=\"")
                        .append(answer).append("yes?crumb=").append(session.crumb).append("\"><button>Yes</button></form>")
                        .append("<form method=\"post\" action=\"").append(answer).append("no?crumb=")
                        .append(session.crumb).append("\"><button>No</button></form>");
            }
        }
        return new StandInServer.Response(200, "text/html; charset=utf-8", bytes(html.append("</body></html>").toString()));
    }

    /** POST /account/authorize/{id}/{yes|no}: the user's answer, once, before the request expires */
    private StandInServer.Response answerAccountKey(StandInServer.Request request) throws IOException, JSONException {
        String[] path = request.path.split("/");
        Session session = session(request);
        if (session == null) {
            return error(401, "Not signed in");
        }
        if (!session.crumb.equals(query(request.query).get("crumb"))) {
            return error(403, "Invalid crumb");
        }
        KeyRequest key = path.length == 5 ? mKeyRequests.get(path[3]) : null;
        if (key == null || key.user != session.user || !("yes".equals(path[4]) || "no".equals(path[4]))) {
            return error(404, "No such request");
        }
        synchronized (key) {
            if (key.answer != null || System.currentTimeMillis() > key.expires) {
                return error(400, "This sign-in request is no longer open.");
            }
            key.answer = path[4];
        }
        return json(200, new JSONObject().put("status", key.answer));
    }

    private JSONObject groups(User user) throws JSONException {
        JSONArray groups = new JSONArray();
        groups.put(group("Personal info", item("Name", user.nickname, "account/personalinfo"),
                item("Member since", String.valueOf(user.memberSince), "account/personalinfo")));
        groups.put(group("Security", item("Password", "Change your password", "account/security"),
                item("Recent activity", "Where you signed in", "account/activity")));
        return new JSONObject().put("groups", groups);
    }

    private static JSONObject group(String title, JSONObject... items) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject item : items) {
            list.put(item);
        }
        return new JSONObject().put("title", title).put("items", list);
    }

    private static JSONObject item(String title, String description, String path) throws JSONException {
        return new JSONObject().put("title", title).put("desc", description).put("href", "https://" + LOGIN + "/" + path);
    }

    private JSONObject profile(User user) throws JSONException {
        JSONObject profile = new JSONObject();
        put(profile, "guid", user.guid);
        put(profile, "nickname", user.nickname);
        put(profile, "givenName", user.login);
        put(profile, "memberSince", String.valueOf(user.memberSince));
        profile.put("image", new JSONObject().put("imageUrl", imageUrl(user)));
        profile.put("emails", new JSONArray().put(new JSONObject().put("handle", user.login + "@yahoo.com").put("primary", true)));
        return profile;
    }

    private static String imageUrl(User user) {
        return "https://" + PROFILE + "/progrss/v1/image/" + user.imageId;
    }

    /** The user's first picture: 64 x 64 in a colour taken from the guid */
    private static byte[] picture(User user) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(user.guid.hashCode() & 0xffffff));
        graphics.fillRect(0, 0, 64, 64);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private User byGuid(String guid) {
        for (User user : mUsers.values()) {
            if (user.guid.equals(guid)) {
                return user;
            }
        }
        return null;
    }

    /** The user of the live session a Cookie header names (its Y cookie), or null: for the app server */
    public String userOf(String cookieHeader) {
        String y = cookies(cookieHeader).get("Y");
        Session session = y == null ? null : mSessions.get(query(y).get("n") == null ? "" : query(y).get("n"));
        return session != null && session.live ? session.user.login : null;
    }

    /** The live session the request's Y cookie names, or null */
    private Session session(StandInServer.Request request) {
        return session(request, false);
    }

    /** The live session (a provisional one, or else a full one) the request's Y cookie names, or null */
    private Session session(StandInServer.Request request, boolean provisional) {
        String y = cookies(request.header("Cookie")).get("Y");
        if (y == null) {
            return null;
        }
        Session session = mSessions.get(query(y).get("n") == null ? "" : query(y).get("n"));
        return session != null && session.live && session.provisional == provisional ? session : null;
    }

    /** The cookies of a Cookie header, by name */
    private static Map<String, String> cookies(String header) {
        Map<String, String> cookies = new LinkedHashMap<String, String>();
        if (header != null) {
            for (String cookie : header.split(";")) {
                int equals = cookie.indexOf('=');
                if (equals > 0) {
                    cookies.put(cookie.substring(0, equals).trim(), cookie.substring(equals + 1).trim());
                }
            }
        }
        return cookies;
    }

    /** The body of the named part of a multipart/form-data request, or null */
    private static byte[] part(StandInServer.Request request, String name) throws IOException {
        String type = request.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String boundary = "--" + type.substring(at + "boundary=".length()).trim();
        String body = new String(request.body, "ISO-8859-1");
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd > 0 && part.substring(0, headersEnd).contains("name=\"" + name + "\"")) {
                String content = part.substring(headersEnd + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                return content.getBytes("ISO-8859-1");
            }
        }
        return null;
    }

    private static Map<String, String> form(byte[] body) throws UnsupportedEncodingException {
        return query(new String(body, "UTF-8"));
    }

    /** The parameters of a query string or form body ("a=1&b=2"), decoded */
    static Map<String, String> query(String query) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            try {
                if (equals > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                } else if (pair.length() > 0) {
                    params.put(URLDecoder.decode(pair, "UTF-8"), "");
                }
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // not a parameter
            }
        }
        return params;
    }

    private static JSONObject parse(byte[] body) {
        try {
            return new JSONObject(new String(body, "UTF-8"));
        } catch (JSONException | UnsupportedEncodingException e) {
            return null;
        }
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static StandInServer.Response json(int status, JSONObject body) throws IOException, JSONException {
        return new StandInServer.Response(status, "application/json;charset=utf-8", bytes(body.toString()));
    }

    private static StandInServer.Response error(int status, String message) throws IOException, JSONException {
        JSONObject error = new JSONObject();
        put(error, "message", message);
        put(error, "localizedMessage", message);
        put(error, "errorId", String.valueOf(status));
        return json(status, new JSONObject().put("error", error));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    private static byte[] bytes(String text) throws UnsupportedEncodingException {
        return text.getBytes("UTF-8");
    }
}
