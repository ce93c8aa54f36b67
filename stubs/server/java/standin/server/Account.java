// Stand-in for the app's account server: one account that it holds (credentials, session, profile fields).
package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One account of the stand-in server: its credentials, its session and its profile fields. */
public final class Account {

    public final String userId;
    public String username;
    public String password;
    /** SIP identity and password (the login answer's alias and password). */
    public final String sipAlias;
    public final String sipPassword;
    /** XMPP user (on {@link Ejabberd#DOMAIN}) and password. */
    public final String xmppUsername;
    public final String xmppPassword;
    /** The token of the file-share API and socket. */
    public String ppsToken;
    public String loginToken;
    public String refreshToken;
    public String sessionCookie;
    public String pushToken;
    /** The profile fields as the account info answer carries them (first_name, email, balance ...). */
    public final Map<String, Object> profile = new LinkedHashMap<>();
    /** Every login of this account, oldest first (the new_device and registration_id that it sent). */
    public final List<Map<String, String>> logins = new ArrayList<>();

    Account(String userId, String sipAlias, String sipPassword, String xmppUsername, String xmppPassword) {
        this.userId = userId;
        this.sipAlias = sipAlias;
        this.sipPassword = sipPassword;
        this.xmppUsername = xmppUsername;
        this.xmppPassword = xmppPassword;
    }

    public boolean loggedIn() {
        return loginToken != null;
    }

    /**
     * The provider identities linked to the account (social_login_type → its user_id), kept in the profile as the
     * account info's social_providers.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, String>> socialProviders() {
        return (Map<String, Map<String, String>>) profile.computeIfAbsent("social_providers", k -> new LinkedHashMap<>());
    }

    /** Links this provider identity to the account, in place of one that it linked before for the provider. */
    public void linkSocial(String type, String userId) {
        Map<String, String> identity = new LinkedHashMap<>();
        identity.put("user_id", userId);
        socialProviders().put(type, identity);
    }

    public String email() {
        return (String) profile.get("email");
    }
}
