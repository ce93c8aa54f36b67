// Stand-in for the app's account server: its user directory (an account's public info).
package standin.server;

import static standin.server.StandInServer.ok;

import java.util.LinkedHashMap;
import java.util.Map;

/** The stand-in's user directory (directoryintl): one account's public info, looked up by username or number. */
final class DirectoryApi {

    private final State state;

    DirectoryApi(StandInServer server) {
        this.state = server.state;
        server.api("RetrievePublicInfo", this::retrievePublicInfo);
    }

    private Object retrievePublicInfo(Req req) {
        req.account();
        String username = req.param("search_username");
        String msisdn = req.param("search_msisdn");
        Account found = username != null ? state.byUsername(username) : msisdn != null ? state.byNumber(msisdn) : null;
        if (found == null) {
            throw ApiError.user("ND0001", "User not found");
        }
        return ok("user", publicInfo(found));
    }

    /** What the directory shows of an account (the app's IdentifiedContact). */
    static Map<String, Object> publicInfo(Account account) {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("_id", account.userId);
        user.put("un", account.username);
        user.put("fn", account.profile.get("first_name"));
        user.put("ln", account.profile.get("last_name"));
        user.put("ms", account.profile.get("msisdn"));
        user.put("cr", account.profile.get("country"));
        user.put("did", account.profile.get("did"));
        return user;
    }
}
