// Stand-in for the app's outside HTTP servers: one MockWebServer that answers the paths the app calls.
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the app's outside HTTP servers: the account, billing, referral, address-book,
 * directory and public API (`/pr|svc/<svc>/3/app|callapp/api/<svc>__<Method>`, form-encoded POSTs),
 * the file-share REST API and its WebSocket, the voicemail REST API, the upload and download URLs
 * it hands out itself, and the SDK backends. It runs on OkHttp's MockWebServer on a free port of
 * 127.0.0.1 and keeps all of its state in memory ({@link State}); every answer is computed from
 * that state. {@link #start()} also points the app at it through the system property primo.server.
 */
public final class StandInServer {

    /** The system property that the app's ServerHost reads. */
    public static final String PROPERTY = "primo.server";

    private static final Pattern API_PATH = Pattern.compile("/(?:pr|svc)/([a-z]+)/3/(?:app|callapp)/api/\\1__([A-Za-z]+)");

    private static StandInServer running;

    public final State state = new State();
    public final Gson gson = new GsonBuilder().serializeNulls().create();
    private final MockWebServer web = new MockWebServer();
    private final Map<String, Handler> methods = new LinkedHashMap<>();
    private final List<Route> routes = new ArrayList<>();
    private final List<Req> received = new ArrayList<>();

    /** One endpoint: computes the answer from the request and the state. */
    public interface Handler {
        /** A Map, list or bean is sent as JSON; a {@link MockResponse} or byte[] as it is. */
        Object handle(Req req) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, Pattern path, Handler handler) {
            this.method = method;
            this.path = path;
            this.handler = handler;
        }
    }

    /** Starts the one server of this JVM (once) and points primo.server at it. */
    public static synchronized StandInServer start() {
        if (running == null) {
            StandInServer server = new StandInServer();
            try {
                server.web.setDispatcher(server.dispatcher());
                server.web.start(InetAddress.getByName("127.0.0.1"), 0);
            } catch (IOException e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
            running = server;
        }
        System.setProperty(PROPERTY, running.baseUrl());
        return running;
    }

    public static synchronized StandInServer get() {
        return running;
    }

    /** The push socket (the app's PPS WebSocket). */
    public final PpsSocket pps;
    /** The address book and directory (each account's uploaded contacts). */
    public final ContactsApi contacts;
    /** The shop: catalogue, payment ledgers, histories, rewards and referrals. */
    public final ShopApi shop;
    /** The SMS that the server sent. */
    public final SmsApi sms;
    /** The shared files. */
    public final FileShareApi files;
    /** Dialing rules, access numbers, missed calls and charged calls; the SIP gateway's account side. */
    public final CallsApi calls;
    /** The voicemail REST API: mailboxes, messages, greetings. */
    public final VoiceMailApi voicemail;

    /** Profile, picture, consents and privacy requests. */
    public final ProfileApi profiles;

    /** The SDK backends of com/belmelio (rewards backend and SDK core). */
    public final SdkApi sdk;

    private StandInServer() {
        sdk = new SdkApi(this);
        new AccountApi(this);
        new DirectoryApi(this);
        profiles = new ProfileApi(this);
        pps = new PpsSocket(this);
        contacts = new ContactsApi(this);
        shop = new ShopApi(this);
        sms = new SmsApi(this);
        files = new FileShareApi(this);
        calls = new CallsApi(this);
        voicemail = new VoiceMailApi(this);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + web.getPort();
    }

    /**
     * Answers `<svc>__<Method>` of the account API; the key is the method's name, e.g. "LoginPinlessAccount".
     * Answers the handler it replaces, or null, so that a handler may pass on what it does not answer.
     */
    public Handler api(String method, Handler handler) {
        return methods.put(method, handler);
    }

    /**
     * Answers any other path: an HTTP method (or "*") and a regular expression over the path, without the query.
     * A handler that returns null leaves the request to the next route that matches.
     */
    public void route(String method, String pathRegex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathRegex), handler));
    }

    /** The requests received so far, oldest first (for tests that check what the app sent). */
    public synchronized List<Req> received() {
        return new ArrayList<>(received);
    }

    /** The last request to the given account API method, or null. */
    public synchronized Req lastCall(String method) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (method.equals(received.get(i).apiMethod)) {
                return received.get(i);
            }
        }
        return null;
    }

    private Dispatcher dispatcher() {
        return new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                Req req = new Req(StandInServer.this, request);
                synchronized (StandInServer.this) {
                    received.add(req);
                }
                try {
                    synchronized (state) {
                        return answer(req);
                    }
                } catch (ApiError e) {
                    return json(e.status, e.body());
                } catch (Exception e) {
                    e.printStackTrace();
                    return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
                }
            }
        };
    }

    private MockResponse answer(Req req) throws Exception {
        Matcher m = API_PATH.matcher(req.path);
        if (m.matches() && "POST".equals(req.method)) {
            String name = m.group(2);
            Handler handler = methods.get(name);
            if (handler != null) {
                req.apiMethod = name;
                return toResponse(handler.handle(req));
            }
        }
        for (Route route : routes) {
            Matcher rm = route.path.matcher(req.path);
            if (rm.matches() && ("*".equals(route.method) || route.method.equals(req.method))) {
                req.groups = rm;
                Object answer = route.handler.handle(req);
                if (answer != null) { // null: the request is for a later route of the same path
                    return toResponse(answer);
                }
            }
        }
        return new MockResponse().setResponseCode(404).setBody("{\"success\":false,\"user_errors\":[\"Not found: " + req.path + "\"]}");
    }

    private MockResponse toResponse(Object answer) {
        if (answer instanceof MockResponse) {
            return (MockResponse) answer;
        }
        if (answer instanceof byte[]) {
            return new MockResponse().setHeader("Content-Type", "application/octet-stream")
                    .setBody(new okio.Buffer().write((byte[]) answer));
        }
        return json(200, gson.toJson(answer));
    }

    static MockResponse json(int status, String body) {
        return new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body);
    }

    /** A successful answer of the account API: success true, no errors, plus the given fields. */
    public static Map<String, Object> ok(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("success", true);
        map.put("user_errors", new ArrayList<String>());
        map.put("error_codes", new ArrayList<String>());
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> map = new LinkedHashMap<>();
        if (body == null || body.isEmpty()) {
            return map;
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }
}
