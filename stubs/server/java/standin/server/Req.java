// Stand-in for the app's servers: one request as the stand-in server received it.
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;

import okhttp3.Headers;
import okhttp3.mockwebserver.RecordedRequest;

/** One request as the stand-in server received it: method, path, query, form fields, headers and body. */
public final class Req {

    public final String method;
    /** The path without the query. */
    public final String path;
    public final Map<String, String> query;
    /** The form fields of a form-encoded body (empty otherwise). */
    public final Map<String, String> form;
    public final Headers headers;
    public final byte[] body;
    /** The account API method's name ("LoginPinlessAccount"), or null for other paths. */
    public String apiMethod;
    /** The groups of a {@link StandInServer#route} path expression. */
    public Matcher groups;
    private final StandInServer server;

    Req(StandInServer server, RecordedRequest request) {
        this.server = server;
        this.method = request.getMethod();
        String target = request.getPath() == null ? "/" : request.getPath();
        int q = target.indexOf('?');
        this.path = q < 0 ? target : target.substring(0, q);
        this.query = StandInServer.parseForm(q < 0 ? "" : target.substring(q + 1));
        this.headers = request.getHeaders();
        this.body = request.getBody().readByteArray();
        String type = request.getHeader("Content-Type");
        this.form = type != null && type.startsWith("application/x-www-form-urlencoded")
                ? StandInServer.parseForm(text()) : new java.util.LinkedHashMap<String, String>();
    }

    public String text() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** A form field, else a query parameter, else null. */
    public String param(String name) {
        String value = form.get(name);
        return value != null ? value : query.get(name);
    }

    /** A field that must be there: its absence is refused as the real server would. */
    public String required(String name) {
        String value = param(name);
        if (value == null || value.trim().isEmpty()) {
            throw ApiError.user("MI0001", "Missing parameter: " + name);
        }
        return value;
    }

    public String header(String name) {
        return headers.get(name);
    }

    public String group(int i) {
        return groups.group(i);
    }

    /** The account whose login token this request carries (form field login_token); refused otherwise. */
    public Account account() {
        Account account = server.state.byLoginToken(param("login_token"));
        if (account == null) {
            throw ApiError.user("AC0401", "Your session has expired. Please log in again.");
        }
        return account;
    }
}
