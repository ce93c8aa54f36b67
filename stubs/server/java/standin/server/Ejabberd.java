// Stand-in for the app's account server: its link to the XMPP server (ejabberd), which registers each account's XMPP user.
package standin.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The stand-in's link to the XMPP server (Debian's ejabberd, configured by stubs/ejabberd): the account
 * server's step that gives each new account its XMPP user, and the sessions it holds. It calls ejabberd's mod_http_api on
 * 127.0.0.1:5280, which stubs/ejabberd/ejabberd.yml opens to loopback callers for register, unregister and connected_users.
 */
public final class Ejabberd {

    /** The XMPP domain that the app connects to (SmackConnection.SERVICE_NAME). */
    public static final String DOMAIN = "xmpp.service.example";

    private static final String API = "http://127.0.0.1:5280/api/";

    private Ejabberd() {
    }

    /**
     * Registers an XMPP user on ejabberd; the user exists with that password when this returns. A user of that
     * name left from an earlier run is removed first, so the account starts with an empty roster, archive and
     * block list, as a new account does.
     */
    public static void register(String user, String password) {
        String account = "\"user\":\"" + json(user) + "\",\"host\":\"" + DOMAIN + "\"";
        String register = "{" + account + ",\"password\":\"" + json(password) + "\"}";
        int code = post("register", register);
        if (code == HttpURLConnection.HTTP_CONFLICT) {
            post("unregister", "{" + account + "}");
            code = post("register", register);
        }
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IllegalStateException("ejabberd refused to register " + user + "@" + DOMAIN + ": HTTP " + code);
        }
    }

    /** The full JIDs (user@domain/resource) that have a session on ejabberd now. */
    public static String connectedUsers() {
        StringBuilder out = new StringBuilder();
        post("connected_users", "{}", out);
        return out.toString();
    }

    private static int post(String command, String body) {
        return post(command, body, new StringBuilder());
    }

    private static int post(String command, String body, StringBuilder answer) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(API + command).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                if (in != null) {
                    answer.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            return code;
        } catch (IOException e) {
            throw new UncheckedIOException("ejabberd is not reachable at " + API + " (run: bash stubs/ejabberd/start.sh)", e);
        }
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
