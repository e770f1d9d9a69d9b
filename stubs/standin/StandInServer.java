/*
 * Stand-in server: answers, on this machine, the remote hosts the code names (stubs/hosts maps them
 * to 127.0.0.1). HTTPS on 127.0.0.1:443 with the certificate the build makes (target/standin), and
 * plain HTTP on 127.0.0.1:80 for the hosts called without TLS. Each
 * area adds the endpoints its jobs call; every request is kept, so a test reads back what was sent.
 * Tests and the start command start it in-process.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    /** One request as it arrived. */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final String query;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(HttpExchange exchange, byte[] body) {
            this.method = exchange.getRequestMethod();
            String host = exchange.getRequestHeaders().getFirst("Host");
            this.host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            this.path = exchange.getRequestURI().getPath();
            this.query = exchange.getRequestURI().getRawQuery();
            this.headers = exchange.getRequestHeaders();
            this.body = body;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                if (header.getKey().equalsIgnoreCase(name) && !header.getValue().isEmpty()) {
                    return header.getValue().get(0);
                }
            }
            return null;
        }
    }

    /** What an endpoint answers. */
    public static final class Response {
        final int status;
        final String contentType;
        final byte[] body;
        /** More headers: name, value, name, value... */
        final String[] headers;

        public Response(int status, String contentType, byte[] body, String... headers) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.headers = headers;
        }
    }

    public interface Endpoint {
        Response answer(Request request) throws IOException;
    }

    private static StandInServer sServer;

    /** What the analytics hosts received, decoded. */
    public final Analytics analytics = new Analytics();
    /** The push agent's servers: devices, app tokens, the notification socket. */
    public final Push push = new Push();
    /** The push subscription service: subscriptions and attributes. */
    public final OnePush onePush = new OnePush(push);

    /** What the config service received and assigned. */
    public final ConfigService config = new ConfigService();
    /** The feedback the feedback host received. */
    public final FeedbackReports feedback = new FeedbackReports();

    /** The sign-in service: users, sessions, profiles, linked accounts. */
    public final AccountService accounts = new AccountService();

    /** The app's own server: bots, registrations, conversations, messages, phone numbers. */
    public final AppServer app = new AppServer(new AppServer.Sessions() {
        @Override
        public String userOf(String cookieHeader) {
            return accounts.userOf(cookieHeader);
        }
    });

    private final List<Request> mReceived = new CopyOnWriteArrayList<Request>();
    /** host + path prefix, to the endpoint that answers there. */
    private final Map<String, Endpoint> mEndpoints = new ConcurrentHashMap<String, Endpoint>();

    private StandInServer() {
        on("crashes.mobile.yahoo.com", "/api/v1/crash/", CrashReports.ENDPOINT);
        on("exceptions.mobile.yahoo.com", "/api/v1/hx/", CrashReports.ENDPOINT);
        on("analytics.query.yahoo.com", "/v1/public/yql", analytics.yql);
        on("geo.yahoo.com", "/p", analytics.beacon);
        on("yconfig.mobile.example", "/api/v1/config", config.endpoint);
        for (String host : new String[] { "devicereg.example", "staging.devicereg.example", "push-register.example" }) {
            on(host, "/reg/device/", push.register);
            on(host, "/config/", push.config);
            on(host, "/reg/app/", push.appToken);
        }
        on("onepush.query.yahoo.com", "/v1/public/yql", onePush.yql);
        on("feedback.mobile.example", "/api/v2/feedback", feedback.endpoint);
        accounts.register(this);
        app.register(this);
    }

    /** Starts the server once; later calls return the running one. */
    public static synchronized StandInServer start() throws IOException {
        if (sServer == null) {
            StandInServer server = new StandInServer();
            server.listen();
            server.push.listen();
            sServer = server;
        }
        return sServer;
    }

    /** Adds (or replaces) the endpoint answering requests to host under the path prefix. */
    public void on(String host, String pathPrefix, Endpoint endpoint) {
        mEndpoints.put(host + pathPrefix, endpoint);
    }

    /** The requests received so far by host, oldest first. */
    public List<Request> received(String host) {
        List<Request> requests = new ArrayList<Request>();
        for (Request request : mReceived) {
            if (request.host.equals(host)) {
                requests.add(request);
            }
        }
        return requests;
    }

    /** Forgets the requests received so far. */
    public void clear() {
        mReceived.clear();
    }

    private void listen() throws IOException {
        String keyStoreFile = System.getProperty("javax.net.ssl.trustStore", "target/standin/standin.p12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(keyStoreFile);
            try {
                keyStore.load(in, password);
            } finally {
                in.close();
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            HttpHandler handler = new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    dispatch(exchange);
                }
            };
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.createContext("/", handler);
            https.start();
            // plain HTTP, for the hosts the code calls without TLS
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            http.createContext("/", handler);
            http.start();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot start the stand-in server", e);
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request(exchange, readAll(exchange.getRequestBody()));
            mReceived.add(request);
            Endpoint endpoint = find(request);
            Response response = endpoint == null
                    ? new Response(404, "text/plain", ("No endpoint for " + request.host + request.path).getBytes("UTF-8"))
                    : endpoint.answer(request);
            if (response.contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", response.contentType);
            }
            for (int i = 0; response.headers != null && i + 1 < response.headers.length; i += 2) {
                exchange.getResponseHeaders().set(response.headers[i], response.headers[i + 1]);
            }
            byte[] body = response.body == null ? new byte[0] : response.body;
            exchange.sendResponseHeaders(response.status, body.length == 0 ? -1 : body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } finally {
            exchange.close();
        }
    }

    private Endpoint find(Request request) {
        Endpoint best = null;
        int bestLength = -1;
        for (Map.Entry<String, Endpoint> entry : mEndpoints.entrySet()) {
            String key = entry.getKey();
            if ((request.host + request.path).startsWith(key) && key.length() > bestLength) {
                best = entry.getValue();
                bestLength = key.length();
            }
        }
        return best;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
