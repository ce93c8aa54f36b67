// Stand-in for the app's voicemail service (the YouMail REST API and its poll host).
package standin.server;

import static standin.server.StandInServer.ok;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

/**
 * The stand-in's voicemail service (the app's YouMail REST API and its poll host): a mailbox per
 * premium account with its messages, greetings and the contact whose greeting callers hear. Every
 * call needs a token that GetPartnerToken("youmail") issued for the mailbox (Bearer, or "YouMail"
 * for greeting audio); others are refused with 403. Callers leave messages through the stand-in's
 * own path, POST /standin/voicemail/<username>?from=<number> with the WAV as body.
 */
public final class VoiceMailApi {

    /** One voicemail message; status 1 new, 2 read, 5 deleted; folder Inbox or Trash. */
    public static final class Entry {
        public final int id;
        public final String source;
        public final String callerName;
        public final byte[] audio;
        public final long created;
        public final String secret = State.token(8);
        public int status = 1;
        public String folder = "Inbox";
        public long updated;

        Entry(int id, String source, String callerName, byte[] audio) {
            this.id = id;
            this.source = source;
            this.callerName = callerName;
            this.audio = audio;
            this.created = System.currentTimeMillis();
            this.updated = created;
        }
    }

    /** One recorded greeting. */
    public static final class Greeting {
        public final long id;
        public String name;
        public byte[] audio;
        public long updated = System.currentTimeMillis();
        public final String secret = State.token(8);

        Greeting(long id, String name, byte[] audio) {
            this.id = id;
            this.name = name;
            this.audio = audio;
        }
    }

    /** The voicemail box of one account. */
    public static final class Mailbox {
        public final Account account;
        public final String ymId;
        public final long contactId;
        /** The greeting that callers hear (0: the standard one). */
        public long contactGreetingId;
        public final List<String> tokens = new ArrayList<>();
        public final List<Entry> entries = new ArrayList<>();
        public final List<Greeting> greetings = new ArrayList<>();

        Mailbox(Account account, String ymId, long contactId) {
            this.account = account;
            this.ymId = ymId;
            this.contactId = contactId;
        }
    }

    public final Map<Account, Mailbox> mailboxes = new LinkedHashMap<>();
    private final StandInServer server;
    private final State state;
    private int nextId = 500;

    VoiceMailApi(StandInServer server) {
        this.server = server;
        this.state = server.state;
        final StandInServer.Handler partners = server.api("GetPartnerToken", null);
        server.api("GetPartnerToken", req -> partnerToken(req, partners));
        final StandInServer.Handler fields = server.api("SetPinlessAccountFields", null);
        server.api("SetPinlessAccountFields", req -> setFields(req, fields));
        route("GET", "/vm/poll/[^/]+/([^/]+)", this::poll);
        route("GET", "/api/v4/messagebox/entry/query", req -> entries(auth(req), false));
        route("GET", "/api/v4/messagebox/entries/updatedsince/(\\d+)", this::updatedSince);
        route("GET", "/api/v4/messagebox/entry/(\\d+)/details", req -> one("entry", json(entry(auth(req), req.group(1)))));
        route("PUT", "/api/v4/messagebox/entry/status/(\\d+)/(\\d+)/[a-z]+", this::status);
        route("PUT", "/api/v4/messagebox/entry/changefolder/(\\d+)/([A-Za-z]+)", this::changeFolder);
        route("GET", "/vm/audio/(\\d+)/([0-9a-f]+)", this::audio);
        route("GET", "/api/v4/contacts/query", this::contacts);
        route("GET", "/api/v4/greetings/query", this::greetings);
        route("POST", "/api/v4/greetings", this::createGreeting);
        route("PUT", "/api/v4/greetings/(\\d+)", this::updateGreeting);
        route("PUT", "/api/v4/contacts/(\\d+)/greeting/(\\d+)", this::assignGreeting);
        route("GET", "/vm/greeting/(\\d+)/([0-9a-f]+)", this::greetingAudio);
        route("POST", "/standin/voicemail/([^/]+)", this::deposit);
    }

    /** Answers a path; a {@link Refused} request gets the voicemail API's error shape. */
    private void route(String method, String path, StandInServer.Handler handler) {
        server.route(method, path, req -> {
            try {
                return handler.handle(req);
            } catch (Refused e) {
                return refused(e);
            }
        });
    }

    /** Gives the account a premium voicemail box; its account info then carries youmail_info. */
    public synchronized Mailbox premium(Account account) {
        Mailbox box = new Mailbox(account, String.valueOf(70000 + mailboxes.size() + Integer.parseInt(account.userId)), nextId++);
        box.tokens.add(State.token(16));
        mailboxes.put(account, box);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("plan", "premium");
        info.put("expires", String.valueOf(System.currentTimeMillis() / 1000 + 30 * 86400));
        info.put("token", box.tokens.get(0));
        info.put("ym_id", box.ymId);
        info.put("vm_email_fwd", false);
        account.profile.put("youmail_info", info);
        return box;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> youmailInfo(Account account) {
        return (Map<String, Object>) account.profile.get("youmail_info");
    }

    /** YouMail tokens; other partners' tokens (Braintree's) are the other handler's. */
    private Object partnerToken(Req req, StandInServer.Handler others) throws Exception {
        Account account = req.account();
        Map<String, Object> tokens = new LinkedHashMap<>();
        for (int i = 0; req.param("partners[" + i + "]") != null; i++) {
            String partner = req.param("partners[" + i + "]");
            Mailbox box = mailboxes.get(account);
            if ("youmail".equals(partner) && box != null) {
                String token = State.token(16);
                box.tokens.add(token);
                tokens.put("youmail", one("token", token));
            }
        }
        if (tokens.isEmpty() && others != null) {
            return others.handle(req);
        }
        if (tokens.isEmpty()) {
            throw ApiError.user("PT0001", "The account has no such partner service.");
        }
        return ok("tokens", tokens);
    }

    /** Forwarding voicemail to e-mail (vm_email_fwd) needs an e-mail address; other fields go to the profile's handler. */
    private Object setFields(Req req, StandInServer.Handler others) throws Exception {
        String forward = req.param("vm_email_fwd");
        if (forward == null) {
            if (others == null) {
                throw ApiError.user("PF0001", "No field to change.");
            }
            return others.handle(req);
        }
        Account account = req.account();
        if (youmailInfo(account) == null) {
            throw ApiError.user("VM0001", "The account has no voicemail box.");
        }
        if ("1".equals(forward) && (account.email() == null || account.email().isEmpty())) {
            throw ApiError.user("VM0002", "Add an e-mail address to forward voicemail to.");
        }
        youmailInfo(account).put("vm_email_fwd", "1".equals(forward));
        return ok();
    }

    /** The mailbox whose token the request carries; 403 (the voicemail API's shape) otherwise. */
    private Mailbox auth(Req req) {
        String header = req.header("Authorization");
        String token = header == null ? "" : header.replaceFirst("^\\s*(Bearer|YouMail)\\s+", "");
        for (Mailbox box : mailboxes.values()) {
            if (box.tokens.contains(token)) {
                return box;
            }
        }
        throw new Refused(403, "Invalid or expired token");
    }

    /** A refusal in the voicemail API's shape: {"statusCode":N,"statusMessage":...} with that HTTP status. */
    private static final class Refused extends RuntimeException {
        Refused(int status, String message) {
            super(status + ":" + message);
        }
    }

    private MockResponse refused(Refused e) {
        String[] parts = e.getMessage().split(":", 2);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("statusCode", Integer.parseInt(parts[0]));
        body.put("statusMessage", parts[1]);
        return StandInServer.json(Integer.parseInt(parts[0]), server.gson.toJson(body));
    }

    private Object poll(Req req) {
        Mailbox box = auth(req);
        if (!box.ymId.equals(req.group(1))) {
            throw new Refused(403, "Not this mailbox");
        }
        int unread = 0;
        long last = 0;
        for (Entry e : box.entries) {
            unread += e.status == 1 ? 1 : 0;
            last = Math.max(last, e.updated);
        }
        return new MockResponse().setHeader("Content-Type", "text/plain").setBody(unread + "," + last);
    }

    private Object entries(Mailbox box, boolean trashToo) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Entry e : box.entries) {
            if (trashToo || "Inbox".equals(e.folder)) {
                list.add(json(e));
            }
        }
        return one("entries", list);
    }

    private Object updatedSince(Req req) {
        Mailbox box = auth(req);
        long since = Long.parseLong(req.group(1));
        List<Integer> ids = new ArrayList<>();
        for (Entry e : box.entries) {
            if (e.updated > since) {
                ids.add(e.id);
            }
        }
        return one("entryIds", ids);
    }

    private Entry entry(Mailbox box, String id) {
        for (Entry e : box.entries) {
            if (String.valueOf(e.id).equals(id)) {
                return e;
            }
        }
        throw new Refused(404, "No such message");
    }

    private Map<String, Object> json(Entry e) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", e.id);
        map.put("source", e.source);
        map.put("callerName", e.callerName);
        map.put("messageDataUrl", server.baseUrl() + "/vm/audio/" + e.id + "/" + e.secret);
        map.put("length", durationMs(e.audio));
        map.put("created", e.created);
        map.put("updated", e.updated);
        map.put("status", e.status);
        map.put("transcript", "");
        return map;
    }

    private Object status(Req req) {
        Entry e = entry(auth(req), req.group(1));
        int status = Integer.parseInt(req.group(2));
        if (status != 1 && status != 2 && status != 5) {
            throw new Refused(400, "Unknown status " + status);
        }
        e.status = status;
        e.updated = System.currentTimeMillis();
        return one("statusCode", 200);
    }

    private Object changeFolder(Req req) {
        Entry e = entry(auth(req), req.group(1));
        if (!"Inbox".equals(req.group(2)) && !"Trash".equals(req.group(2))) {
            throw new Refused(400, "Unknown folder " + req.group(2));
        }
        e.folder = req.group(2);
        e.updated = System.currentTimeMillis();
        return one("statusCode", 200);
    }

    private Object audio(Req req) {
        for (Mailbox box : mailboxes.values()) {
            for (Entry e : box.entries) {
                if (String.valueOf(e.id).equals(req.group(1)) && e.secret.equals(req.group(2))) {
                    return wav(e.audio);
                }
            }
        }
        throw new Refused(404, "No such message");
    }

    private Object contacts(Req req) {
        Mailbox box = auth(req);
        Map<String, Object> contact = new LinkedHashMap<>();
        contact.put("id", box.contactId);
        contact.put("greetingId", box.contactGreetingId);
        contact.put("displayName", "Default");
        List<Object> list = new ArrayList<>();
        list.add(contact);
        return one("contacts", list);
    }

    private Object greetings(Req req) {
        Mailbox box = auth(req);
        String ids = req.query.get("ids");
        List<Map<String, Object>> list = new ArrayList<>();
        for (Greeting g : box.greetings) {
            if (ids == null || String.valueOf(g.id).equals(ids)) {
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("id", g.id);
                map.put("name", g.name);
                map.put("dataUrl", server.baseUrl() + "/vm/greeting/" + g.id + "/" + g.secret);
                map.put("duration", durationMs(g.audio));
                map.put("lastUpdateTime", g.updated);
                list.add(map);
            }
        }
        return one("greetings", list);
    }

    /** The greeting's name and WAV audio (base64) of a {"greeting":{name,audioData}} body; 400 without audio. */
    private Greeting readGreeting(Req req, long id) {
        Map<?, ?> body = server.gson.fromJson(req.text(), Map.class);
        Map<?, ?> greeting = body == null ? null : (Map<?, ?>) body.get("greeting");
        byte[] audio;
        try {
            audio = Base64.getMimeDecoder().decode(String.valueOf(greeting.get("audioData")));
        } catch (RuntimeException e) {
            throw new Refused(400, "The greeting has no audio");
        }
        if (durationMs(audio) <= 0 || greeting.get("name") == null) {
            throw new Refused(400, "The greeting has no audio");
        }
        return new Greeting(id, String.valueOf(greeting.get("name")), audio);
    }

    private Object createGreeting(Req req) {
        Mailbox box = auth(req);
        Greeting g = readGreeting(req, nextId++);
        box.greetings.add(g);
        return one("custom", one("greetingId", String.valueOf(g.id)));
    }

    private Object updateGreeting(Req req) {
        Greeting g = greeting(auth(req), req.group(1));
        Greeting sent = readGreeting(req, g.id);
        g.name = sent.name;
        g.audio = sent.audio;
        g.updated = System.currentTimeMillis();
        return one("statusCode", 200);
    }

    private Greeting greeting(Mailbox box, String id) {
        for (Greeting g : box.greetings) {
            if (String.valueOf(g.id).equals(id)) {
                return g;
            }
        }
        throw new Refused(404, "No such greeting");
    }

    private Object assignGreeting(Req req) {
        Mailbox box = auth(req);
        Greeting g = greeting(box, req.group(2));
        if (!String.valueOf(box.contactId).equals(req.group(1))) {
            throw new Refused(404, "No such contact");
        }
        box.contactGreetingId = g.id;
        Map<String, Object> answer = one("greetingId", g.id);
        answer.put("contactId", box.contactId);
        return answer;
    }

    private Object greetingAudio(Req req) {
        Greeting g = greeting(auth(req), req.group(1));
        if (!g.secret.equals(req.group(2))) {
            throw new Refused(404, "No such greeting");
        }
        return wav(g.audio);
    }

    /** A caller leaves a message for the account (the stand-in's own path); forwarded by e-mail where asked. */
    private Object deposit(Req req) {
        Account account = state.byUsername(req.group(1));
        Mailbox box = account == null ? null : mailboxes.get(account);
        if (box == null) {
            throw new Refused(404, "No voicemail box for " + req.group(1));
        }
        if (durationMs(req.body) <= 0) {
            throw new Refused(400, "The message has no audio");
        }
        Entry e = new Entry(nextId++, req.required("from"), req.param("name"), req.body);
        box.entries.add(e);
        if (Boolean.TRUE.equals(youmailInfo(account).get("vm_email_fwd")) && account.email() != null) {
            state.mail(account.email(), "voicemail", "New voicemail from " + e.source + ": " + server.baseUrl()
                    + "/vm/audio/" + e.id + "/" + e.secret);
        }
        return one("id", e.id);
    }

    /** The length of a PCM WAV in milliseconds (data bytes / byte rate); 0 when it is none. */
    static long durationMs(byte[] wav) {
        if (wav == null || wav.length < 44 || wav[0] != 'R' || wav[1] != 'I' || wav[8] != 'W') {
            return 0;
        }
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int byteRate = b.getInt(28);
        for (int pos = 12; pos + 8 <= wav.length; ) {
            int size = b.getInt(pos + 4);
            if (wav[pos] == 'd' && wav[pos + 1] == 'a' && wav[pos + 2] == 't' && wav[pos + 3] == 'a') {
                int data = Math.min(size < 0 ? Integer.MAX_VALUE : size, wav.length - pos - 8);
                return byteRate <= 0 ? 0 : data * 1000L / byteRate;
            }
            pos += 8 + Math.max(size, 0);
        }
        return 0;
    }

    private static MockResponse wav(byte[] audio) {
        return new MockResponse().setHeader("Content-Type", "audio/x-wav").setBody(new okio.Buffer().write(audio));
    }

    private static Map<String, Object> one(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }
}
