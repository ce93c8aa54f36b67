// Stand-in for the app's file-share server: its REST API and the upload and download URLs it hands out.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

/**
 * The stand-in's file sharing (the file-share REST API on its file-share token, and the upload and download URLs
 * that it hands out itself): a sender asks for transfer parameters (a new file id and an upload URL), puts the
 * bytes there, then names the file's recipients; a recipient asks for the file's download URL and gets the bytes.
 */
public final class FileShareApi {

    /** One shared file. */
    public static final class SharedFile {
        public final String id;
        public final Account owner;
        final String key = State.token(8);
        public byte[] bytes;
        public String name;
        public final List<String> recipients = new ArrayList<>();

        SharedFile(String id, Account owner) {
            this.id = id;
            this.owner = owner;
        }
    }

    /** The files by id. */
    public final Map<String, SharedFile> files = new LinkedHashMap<>();
    private final StandInServer server;

    FileShareApi(StandInServer server) {
        this.server = server;
        server.route("GET", "/fileshare/transferParams/([^/]+)", this::transferParams);
        server.route("PUT", "/files/upload/([0-9a-f]{32})", this::upload);
        server.route("POST", "/fileshare/file/", this::share);
        // The app joins the file id (32 hex digits) and the caller's username without a separator.
        server.route("GET", "/fileshare/file/([0-9a-f]{32})([^/]+)", this::fileData);
        server.route("GET", "/files/download/([0-9a-f]{32})", this::download);
    }

    private Account caller(Req req) {
        Account account = server.state.byPpsToken(req.header("Authorization"));
        if (account == null) {
            throw ApiError.status(401, "The token is not valid.");
        }
        return account;
    }

    private Object transferParams(Req req) {
        Account account = caller(req);
        if (!req.group(1).equalsIgnoreCase(account.username)) {
            return refusal(400, "Transfer parameters are only given for the caller.");
        }
        SharedFile file = new SharedFile(State.token(16), account);
        files.put(file.id, file);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("url", server.baseUrl() + "/files/upload/" + file.id + "?key=" + file.key);
        answer.put("fileId", file.id);
        answer.put("bucket", "files");
        answer.put("userfolder", account.username);
        answer.put("accessKey", account.userId);
        return answer;
    }

    private Object upload(Req req) {
        SharedFile file = signed(req);
        if (file == null) {
            return refusal(403, "The link is not valid.");
        }
        if (file.bytes != null) {
            return new MockResponse().setResponseCode(409);
        }
        file.bytes = req.body;
        return new MockResponse().setResponseCode(200);
    }

    private Object share(Req req) {
        Account account = caller(req);
        JsonObject body = JsonParser.parseString(req.text()).getAsJsonObject();
        SharedFile file = files.get(body.get("fileId").getAsString());
        if (file == null || file.owner != account || file.bytes == null) {
            return refusal(404, "There is no uploaded file with this id.");
        }
        JsonArray recipients = body.getAsJsonArray("recipient");
        for (int i = 0; i < recipients.size(); i++) {
            file.recipients.add(recipients.get(i).getAsString().toLowerCase());
        }
        file.name = body.get("fileName").getAsString();
        return location(file);
    }

    private Object fileData(Req req) {
        Account account = caller(req);
        SharedFile file = files.get(req.group(1));
        if (file == null || file.name == null || !req.group(2).equalsIgnoreCase(account.username)
                || file.owner != account && !file.recipients.contains(account.username)) {
            return refusal(404, "There is no file with this id for this user.");
        }
        return location(file);
    }

    private Object download(Req req) {
        SharedFile file = signed(req);
        if (file == null || file.bytes == null) {
            return refusal(404, "The link is not valid.");
        }
        return file.bytes;
    }

    /** The file that a handed-out URL names, or null without the URL's key. */
    private SharedFile signed(Req req) {
        SharedFile file = files.get(req.group(1));
        return file != null && file.key.equals(req.query.get("key")) ? file : null;
    }

    private Map<String, Object> location(SharedFile file) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("url", server.baseUrl() + "/files/download/" + file.id + "?key=" + file.key);
        answer.put("fileName", file.name);
        return answer;
    }

    /** A refusal in the file-share API's shape: an HTTP status and {"code", "message"}. */
    private static MockResponse refusal(int status, String message) {
        return StandInServer.json(status, "{\"code\":\"" + status + "\",\"message\":\"" + message + "\"}");
    }
}
