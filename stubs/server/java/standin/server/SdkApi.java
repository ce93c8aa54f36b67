// Stand-in for the servers of the com/belmelio SDK parts: the data-rewards backend and the SDK core's server.
package standin.server;

import com.google.gson.reflect.TypeToken;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the servers of the com/belmelio SDK parts. The data-rewards backend (api.rewards.example, JSON
 * under /api/v1): its alive check, sign-in by phone number with one-time codes sent by SMS, offers, recharges
 * of mobile data, redemptions, transactions, balance and token renewal; it refuses in its own shape
 * ({status:false, code, message}, HTTP 200). The SDK core's server (/v1/apps/<uuid>/..., /v1/events): device
 * subscriptions, the app's configuration, the update check, logout and the upload of recorded events; it
 * refuses with an HTTP status. An app exists once a test registers it ({@link #app}); everything else comes
 * from what the SDK sends. The config request carries no device identity, so it is answered for the device
 * of the app that subscribed last (one device per test JVM).
 */
public final class SdkApi {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private static final int PAGE_SIZE = 10;

    /** An app registered with both backends: its configuration, its offers and its latest release. */
    public static final class App {
        public final String uuid;
        public String fyberAppId = "", fyberToken = "", pollfishKey = "";
        public String supersonicAppKey = "", supersonicVideoId = "", supersonicOfferwallId = "";
        public float pricePerMb = 0.02f, consumerShare = 0.7f;
        public String currency = "MB";
        public final String kiipKey = State.token(8), kiipSecret = State.token(12);
        /** What one recharge of mobile data costs. */
        public float rechargeMb = 20;
        /** The offers of the app's wall: name and amount. */
        public final Map<String, Float> offers = new LinkedHashMap<>();
        public int latestVersionCode;
        public String apkUrl;

        App(String uuid) {
            this.uuid = uuid;
        }
    }

    /** An installation of an app, known from its subscription. */
    public static final class Device {
        public final String id, appUuid, packageName;
        /** What it subscribed with (mdn, simcard_id, prefix, model, auth_user ...). */
        public final Map<String, Object> subscription = new LinkedHashMap<>();
        public boolean subscribed;
        /** The user who signed in on it, null before sign-in and after logout. */
        public String userId;

        Device(String id, String appUuid, String packageName) {
            this.id = id;
            this.appUuid = appUuid;
            this.packageName = packageName;
        }
    }

    /** A rewards user, known by phone number. */
    public static final class User {
        public final String id, phone;
        public boolean verified;
        public float balance;
        public String dateOfBirth = "", gender = "";
        /** The one-time code last sent, null once used. */
        public String code;
        Device codeDevice;
        /** Newest last: type (offer, recharge ...), amount, date. */
        public final List<Map<String, Object>> transactions = new ArrayList<>();
        /** Newest last: name, amount, state (pending or incomplete). */
        public final List<Map<String, Object>> redemptions = new ArrayList<>();

        User(String id, String phone) {
            this.id = id;
            this.phone = phone;
        }
    }

    private static final class Session {
        final User user;
        boolean expired, ended;

        Session(User user) {
            this.user = user;
        }
    }

    /** A refusal of the rewards backend. */
    private static final class Refusal extends RuntimeException {
        final Map<String, Object> body;

        Refusal(String code, String message) {
            super(message);
            body = map("status", false, "code", code, "message", message);
        }
    }

    private final StandInServer server;
    private final Map<String, App> apps = new LinkedHashMap<>();
    private final List<Device> devices = new ArrayList<>();
    private final Map<String, Device> lastSubscribed = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final List<Map<String, String>> sms = new ArrayList<>();
    private final List<Map<String, Object>> events = new ArrayList<>();

    SdkApi(StandInServer server) {
        this.server = server;
        // the rewards backend
        server.route("GET", "/", req -> req.header("Upgrade") != null ? null : map("status", true));
        rewards("POST", "signup", this::signUp);
        rewards("POST", "otp", this::verifyCode);
        rewards("GET", "offers", req -> balance(user(req), "data", map("offers", offers(app(req)))));
        rewards("POST", "recharge", this::recharge);
        rewards("GET", "redeemed", this::redeemed);
        rewards("GET", "transactions", this::transactions);
        rewards("POST", "token", this::renewToken);
        rewards("GET", "balance", req -> balance(user(req)));
        // the SDK core's server
        core("POST", "/v1/apps/([^/]+)/subscribe", this::subscribe);
        core("GET", "/v1/apps/([^/]+)/config", this::config);
        core("GET", "/v1/apps/([^/]+)/update", req -> map("version_code", known(req).latestVersionCode,
                "url", known(req).apkUrl));
        core("POST", "/v1/apps/([^/]+)/logout", this::logout);
        core("POST", "/v1/events", this::events);
        // what the SMS would bring to the phone
        server.route("GET", "/standin/sms", req -> smsTo(req.param("to")));
    }

    private void rewards(String method, String name, StandInServer.Handler handler) {
        server.route(method, "/api/v1/" + name, req -> {
            try {
                return handler.handle(req);
            } catch (Refusal r) {
                return r.body;
            }
        });
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private Map<String, Object> body(Req req) {
        Map<String, Object> body = server.gson.fromJson(req.text(), new TypeToken<Map<String, Object>>() { }.getType());
        return body != null ? body : new LinkedHashMap<>();
    }

    private static String amount(float value) {
        return value == (long) value ? String.valueOf((long) value) : String.valueOf(value);
    }

    // --- rewards backend ---

    private App app(Req req) {
        Object uuid = "GET".equals(req.method) ? req.param("app_uuid") : body(req).get("app_uuid");
        App app = apps.get(String.valueOf(uuid));
        if (app == null) {
            throw new Refusal("1001", "Unknown app");
        }
        return app;
    }

    private Session session(Req req) {
        Session session = sessions.get(req.header("x-access-token"));
        if (session == null || session.ended) {
            throw new Refusal("1006", "Your session has ended");
        }
        return session;
    }

    /** The user of the request's session, for a known app. */
    private User user(Req req) {
        app(req);
        Session session = session(req);
        if (session.expired) {
            throw new Refusal("1005", "Token expired");
        }
        return session.user;
    }

    private static Map<String, Object> balance(User user, Object... more) {
        Map<String, Object> map = map("status", true, "balance", (long) user.balance, "balance_float", user.balance);
        map.putAll(map(more));
        return map;
    }

    private static List<Map<String, Object>> offers(App app) {
        List<Map<String, Object>> list = new ArrayList<>();
        app.offers.forEach((name, amount) -> list.add(map("name", name, "amount", amount(amount))));
        return list;
    }

    private static Map<String, Object> userData(User user) {
        return map("_id", user.id, "phone", map("verified", user.verified));
    }

    private Object signUp(Req req) {
        App app = app(req);
        Map<String, Object> body = body(req);
        String phone = String.valueOf(body.get("phone"));
        if (!phone.matches("\\+[1-9]\\d{6,14}")) {
            throw new Refusal("1002", "Invalid phone number");
        }
        User user = users.computeIfAbsent(phone, p -> new User("usr-" + (users.size() + 1), p));
        user.codeDevice = device(app.uuid, String.valueOf(body.get("package")));
        user.code = String.format("%04d", RANDOM.nextInt(10000));
        sms.add(Map.of("to", phone, "text", "Your code is " + user.code));
        // a new device proves the number with the code, even for a known user
        return map("status", true, "message", "We sent a code to " + phone, "data", map("_id", user.id,
                "phone", map("verified", false)));
    }

    private Object verifyCode(Req req) {
        app(req);
        Map<String, Object> body = body(req);
        User user = users.get(String.valueOf(body.get("phone")));
        if (user == null || user.code == null || !user.code.equals(body.get("otp"))) {
            throw new Refusal("1003", "Invalid code");
        }
        user.verified = true;
        user.code = null;
        user.codeDevice.userId = user.id;
        String token = State.token(16);
        sessions.put(token, new Session(user));
        return map("status", true, "message", "Signed in", "token", token, "data", userData(user));
    }

    private Object recharge(Req req) {
        User user = user(req);
        App app = app(req);
        if (!user.phone.equals(body(req).get("phone"))) {
            throw new Refusal("1008", "Not the signed-in number");
        }
        if (user.balance < app.rechargeMb) {
            throw new Refusal("1007", "Not enough balance");
        }
        user.balance -= app.rechargeMb;
        user.redemptions.add(map("name", "Recharge " + user.phone, "amount", amount(app.rechargeMb), "state", "pending"));
        transaction(user, "recharge", app.rechargeMb);
        return balance(user);
    }

    private Object redeemed(Req req) {
        User user = user(req);
        List<Map<String, Object>> pending = new ArrayList<>(), incomplete = new ArrayList<>();
        for (Map<String, Object> r : user.redemptions) {
            ("pending".equals(r.get("state")) ? pending : incomplete).add(map("name", r.get("name"), "amount", r.get("amount")));
        }
        return balance(user, "data", map("pending", pending, "incomplete", incomplete), "supporturls", new ArrayList<>());
    }

    private Object transactions(Req req) {
        User user = user(req);
        int page;
        try {
            page = Integer.parseInt(req.param("page"));
        } catch (NumberFormatException e) {
            throw new Refusal("1004", "Invalid page");
        }
        int count = user.transactions.size();
        List<Map<String, Object>> data = new ArrayList<>();
        for (int i = count - 1 - (page - 1) * PAGE_SIZE; i >= 0 && data.size() < PAGE_SIZE && page > 0; i--) {
            data.add(user.transactions.get(i));
        }
        return balance(user, "currentPage", page, "pages", Math.max(1, (count + PAGE_SIZE - 1) / PAGE_SIZE), "data", data);
    }

    private Object renewToken(Req req) {
        app(req);
        Session session = session(req);
        if (!session.expired || !session.user.id.equals(body(req).get("user_id"))) {
            throw new Refusal("1006", "Your session has ended");
        }
        sessions.values().remove(session);
        String token = State.token(16);
        sessions.put(token, new Session(session.user));
        return map("status", true, "token", token);
    }

    private static void transaction(User user, String type, float amount) {
        user.transactions.add(map("type", type, "amount", amount(amount), "date", LocalDateTime.now().format(DATE)));
    }

    // --- SDK core's server ---

    private App known(Req req) {
        App app = apps.get(req.group(1));
        if (app == null) {
            throw new Refused(404, "Unknown app");
        }
        return app;
    }

    /** A refusal of the SDK core's server: an HTTP status with {status:false, code, message}. */
    private static final class Refused extends RuntimeException {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private Device existing(String appUuid, String packageName) {
        for (Device d : devices) {
            if (d.appUuid.equals(appUuid) && d.packageName.equals(packageName)) {
                return d;
            }
        }
        return null;
    }

    private Device device(String appUuid, String packageName) {
        Device d = existing(appUuid, packageName);
        if (d != null) {
            return d;
        }
        d = new Device("dev-" + (devices.size() + 1), appUuid, packageName);
        devices.add(d);
        return d;
    }

    private void core(String method, String path, StandInServer.Handler handler) {
        server.route(method, path, req -> {
            try {
                return handler.handle(req);
            } catch (Refused r) {
                return StandInServer.json(r.status, server.gson.toJson(map("status", false, "code", r.status,
                        "message", r.getMessage())));
            }
        });
    }

    private Object subscribe(Req req) {
        App app = known(req);
        Map<String, Object> body = body(req);
        Object pkg = body.remove("package");
        if (pkg == null) {
            throw new Refused(400, "Missing package");
        }
        Device device = device(app.uuid, String.valueOf(pkg));
        device.subscription.putAll(body);
        device.subscribed = true;
        lastSubscribed.put(app.uuid, device);
        User user = device.userId == null ? null : find(u -> u.id.equals(device.userId));
        return map("date_of_birth", user != null ? user.dateOfBirth : "", "gender", user != null ? user.gender : "");
    }

    private Object config(Req req) {
        App app = known(req);
        Device device = lastSubscribed.get(app.uuid);
        if (device == null || !device.subscribed) {
            throw new Refused(403, "Not subscribed");
        }
        return map("user_id", device.userId != null ? device.userId : device.id,
                "fyber_app_id", app.fyberAppId, "fyber_security_token", app.fyberToken,
                "pollfish_api_key", app.pollfishKey, "price_per_mb", app.pricePerMb,
                "consumer_share", app.consumerShare, "currency_display_name", app.currency,
                "kiip_app_key", app.kiipKey, "kiip_app_secret", app.kiipSecret,
                "supersonic_app_key", app.supersonicAppKey, "supersonic_video_placement_id", app.supersonicVideoId,
                "supersonic_offerwall_placement_id", app.supersonicOfferwallId);
    }

    private Object logout(Req req) {
        Device device = existing(known(req).uuid, String.valueOf(body(req).get("package")));
        if (device == null) {
            throw new Refused(404, "Unknown device");
        }
        device.subscribed = false;
        device.userId = null;
        return map("status", true);
    }

    @SuppressWarnings("unchecked")
    private Object events(Req req) {
        Map<String, Object> body = body(req);
        Object pkg = body.get("package");
        if (pkg == null || !(body.get("events") instanceof List)) {
            throw new Refused(400, "Missing package or events");
        }
        List<Map<String, Object>> sent = (List<Map<String, Object>>) body.get("events");
        for (Map<String, Object> event : sent) {
            event.put("package", pkg);
            events.add(event);
        }
        return map("status", true, "received", sent.size());
    }

    // --- for tests: the apps they register and what the SDK left on the server ---

    private User find(java.util.function.Predicate<User> match) {
        return users.values().stream().filter(match).findFirst().orElse(null);
    }

    /** Registers an app with both backends (once) and returns it for changes. */
    public App app(String uuid) {
        synchronized (server.state) {
            return apps.computeIfAbsent(uuid, App::new);
        }
    }

    public Device device(String appUuid) {
        synchronized (server.state) {
            return lastSubscribed.get(appUuid);
        }
    }

    public User user(String phone) {
        synchronized (server.state) {
            return users.get(phone);
        }
    }

    /** The offer wall's postback: the user completed an offer and earns its amount. */
    public void creditOffer(String phone, String name, float amount) {
        synchronized (server.state) {
            User user = users.get(phone);
            user.balance += amount;
            transaction(user, "offer", amount);
        }
    }

    /** Lets the user's sessions run out (their tokens may be renewed) or ends them (sign in again). */
    public void expireSessions(String phone, boolean end) {
        synchronized (server.state) {
            for (Session s : sessions.values()) {
                if (s.user.phone.equals(phone)) {
                    s.expired = true;
                    s.ended |= end;
                }
            }
        }
    }

    /** The token of the user's current session, or null. */
    public String token(String phone) {
        synchronized (server.state) {
            for (Map.Entry<String, Session> e : sessions.entrySet()) {
                if (e.getValue().user.phone.equals(phone) && !e.getValue().expired) {
                    return e.getKey();
                }
            }
            return null;
        }
    }

    /** The SMS sent to a number, oldest first. */
    public List<Map<String, String>> smsTo(String phone) {
        synchronized (server.state) {
            List<Map<String, String>> list = new ArrayList<>();
            sms.stream().filter(m -> m.get("to").equals(phone)).forEach(list::add);
            return list;
        }
    }

    /** The events uploaded so far, each with the package that sent it. */
    public List<Map<String, Object>> events() {
        synchronized (server.state) {
            return new ArrayList<>(events);
        }
    }
}
