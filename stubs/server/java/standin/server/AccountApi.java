// Stand-in for the app's account server: its account API (sign-up, login, session, account info, recovery).
package standin.server;

import static standin.server.StandInServer.ok;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;

/**
 * The stand-in's account API (manageintl, publicintl): sign-up, login, login with a Facebook or Google identity and
 * linking one, session, account info, recovery.
 */
final class AccountApi {

    /** Lifetime of a login token in seconds (token_ttl). */
    static final int TOKEN_TTL = 3600;
    private static final Pattern USERNAME = Pattern.compile("[a-z0-9._-]{5,20}");

    private final StandInServer server;
    private final State state;

    AccountApi(StandInServer server) {
        this.server = server;
        this.state = server.state;
        server.api("CheckUsernameAvailable", this::checkUsernameAvailable);
        server.api("VerifyUsername", this::verifyUsername);
        server.api("CreatePinlessAccount", this::createPinlessAccount);
        server.api("LoginPinlessAccount", this::login);
        server.api("CreateAndLoginSocialAccount", this::socialLogin);
        server.api("RefreshLoginPinlessAccount", this::refresh);
        server.api("LogoutPinlessAccount", this::logout);
        server.api("GetPinlessAccountInfo", req -> accountInfo(req.account()));
        server.api("GetSIPAccount", req -> credentials(req.account(), ok()));
        server.api("SetPushNotificationToken", this::setPushToken);
        server.api("RecoverUsername", this::recoverUsername);
        server.api("ResetPinlessAccountPassword", this::resetPassword);
        server.api("GetPublicURLs", this::publicUrls);
    }

    private Object checkUsernameAvailable(Req req) {
        String username = req.required("username").toLowerCase();
        if (!USERNAME.matcher(username).matches()) {
            Map<String, Object> refused = refusal("AC0010", "A username has 5 to 20 letters, digits, dots, dashes or underscores.");
            refused.put("available", false);
            return refused;
        }
        if (state.byUsername(username) != null) {
            Map<String, Object> refused = refusal("AC0011", "The username " + username + " is already taken.");
            refused.put("available", false);
            return refused;
        }
        return ok("available", true);
    }

    private Object verifyUsername(Req req) {
        Account account = state.byUsername(req.required("username"));
        if (account == null) {
            return refusal("AC0003", "There is no account with this username.");
        }
        return ok("username", account.username);
    }

    private Object createPinlessAccount(Req req) {
        String username = req.required("username").toLowerCase();
        String password = req.required("password");
        if (!USERNAME.matcher(username).matches()) {
            throw ApiError.user("AC0010", "A username has 5 to 20 letters, digits, dots, dashes or underscores.");
        }
        if (state.byUsername(username) != null) {
            throw ApiError.user("AC0011", "The username " + username + " is already taken.");
        }
        if (password.length() < 6) {
            throw ApiError.user("AC0012", "A password has at least 6 characters.");
        }
        if (!"1".equals(req.param("tos_accepted"))) {
            throw ApiError.user("AC0013", "The terms of service must be accepted.");
        }
        Account account = state.createAccount(username, password);
        for (String field : new String[] {"first_name", "last_name", "email", "country", "preferred_language", "msisdn",
                "from_location_string", "residence_location_string"}) {
            if (req.param(field) != null) {
                account.profile.put(field, req.param(field));
            }
        }
        account.profile.put("marketing_email_option", "1".equals(req.param("marketing_email_option")));
        account.profile.put("marketing_sms_option", "1".equals(req.param("marketing_sms_option")));
        server.contacts.accountCreated(account);
        return ok();
    }

    private Object login(Req req) {
        String username = req.required("username");
        Account account = state.byUsername(username);
        if (account == null) {
            account = state.find(a -> username.equals(a.profile.get("msisdn")));
        }
        if (account == null || !account.password.equals(req.param("password"))) {
            throw ApiError.user("AC0020", "The username or password is incorrect.");
        }
        return loggedIn(account, req);
    }

    /**
     * CreateAndLoginSocialAccount, the identity being social_login_type and the provider's user_id (its token is
     * required, not checked: the sign-in services are not rebuilt). With the login token of a logged-in account (the
     * link form) it links the identity to that account, unless another account holds it; else it logs in the account
     * that holds the identity, or creates one for it (with its XMPP user, as a sign-up does).
     */
    private Object socialLogin(Req req) {
        String type = req.required("social_login_type");
        req.required("facebook".equals(type) ? "access_token" : "id_token");
        String userId = req.required("user_id");
        Account holder = state.bySocialIdentity(type, userId);
        if (req.param("login_token") != null) {
            Account account = req.account();
            if (holder != null && holder != account) {
                throw ApiError.user("AC0040", "This " + Character.toUpperCase(type.charAt(0)) + type.substring(1)
                        + " account is already linked to another account.");
            }
            account.linkSocial(type, userId);
            return loginAnswer(account, false);
        }
        if (holder == null) {
            holder = state.createAccount(null, State.token(8));
            holder.linkSocial(type, userId);
        }
        return loggedIn(holder, req);
    }

    /** Logs the account in with a new session: the login answer, and the session cookie. */
    private MockResponse loggedIn(Account account, Req req) {
        Map<String, String> login = new LinkedHashMap<>();
        login.put("new_device", req.param("new_device"));
        login.put("registration_id", req.param("registration_id"));
        account.logins.add(login);
        if (req.param("registration_id") != null) {
            account.pushToken = req.param("registration_id");
        }
        boolean signup = account.logins.size() == 1;
        MockResponse response = StandInServer.json(200, server.gson.toJson(loginAnswer(newSession(account), signup)));
        return response.addHeader("Set-Cookie", "session=" + account.sessionCookie + "; Path=/; HttpOnly");
    }

    /** The login answer of the account's session: tokens, credentials, buddies and linked social providers. */
    private Map<String, Object> loginAnswer(Account account, boolean signup) {
        return credentials(account, ok("username", account.username, "is_signup", signup, "user_identifier", account.userId,
                "login_token", account.loginToken, "refresh_token", account.refreshToken,
                "buddies", server.contacts.buddies(account), "social_providers", account.socialProviders()));
    }

    private Object refresh(Req req) {
        Account account = state.byRefreshToken(req.required("refresh_token"));
        if (account == null) {
            throw ApiError.user("AC0401", "Your session has expired. Please log in again.");
        }
        newSession(account);
        return ok("login_token", account.loginToken, "refresh_token", account.refreshToken,
                "user_identifier", account.userId, "gateway_host", gatewayHost(), "gateway_token", account.ppsToken,
                "token_ttl", TOKEN_TTL);
    }

    private Object logout(Req req) {
        Account account = req.account();
        account.loginToken = null;
        account.refreshToken = null;
        account.sessionCookie = null;
        return ok();
    }

    private Object setPushToken(Req req) {
        req.account().pushToken = req.required("pnt");
        return ok();
    }

    private Object recoverUsername(Req req) {
        String email = req.param("email");
        Account account = state.byEmail(email);
        if (account == null) {
            throw ApiError.user("AC0030", "There is no account with this e-mail address.");
        }
        state.mail(account.email(), "username", "Your username is " + account.username);
        return ok("message", "Your username was sent to " + account.email() + ".");
    }

    private Object resetPassword(Req req) {
        String name = req.required("username");
        Account account = state.byUsername(name);
        if (account == null) {
            account = state.byEmail(name);
        }
        if (account == null) {
            throw ApiError.user("AC0031", "There is no account with this username or e-mail address.");
        }
        if (account.email() == null) {
            throw ApiError.user("AC0032", "This account has no e-mail address to send a reset link to.");
        }
        state.mail(account.email(), "password", server.baseUrl() + "/reset/" + account.username + "/" + State.token(8));
        return ok("sent_email", true, "sent_sms", false);
    }

    private Object publicUrls(Req req) {
        String base = server.baseUrl() + "/pages/";
        return ok("terms_of_service", base + "terms", "privacy_policy", base + "privacy", "number_info", base + "number",
                "rate_sheet", base + "rates", "referral_info", base + "referral", "plans_info", base + "plans",
                "ada_bot", base + "support", "SUB_10", base + "subscription");
    }

    /** The account info answer: its profile fields and username. */
    Map<String, Object> accountInfo(Account account) {
        Map<String, Object> info = ok("username", account.username);
        info.putAll(account.profile);
        return info;
    }

    private Account newSession(Account account) {
        account.loginToken = (System.currentTimeMillis() / 1000) + State.token(16);
        account.refreshToken = State.token(24);
        account.sessionCookie = State.token(12);
        return account;
    }

    /** Adds the SIP, XMPP, file-share and gateway credentials of the account (login and GetSIPAccount answers). */
    private Map<String, Object> credentials(Account account, Map<String, Object> answer) {
        answer.put("alias", account.sipAlias);
        answer.put("password", account.sipPassword);
        answer.put("xmpp_username", account.xmppUsername);
        answer.put("xmpp_password", account.xmppPassword);
        answer.put("pps_token", account.ppsToken);
        answer.put("gateway_host", gatewayHost());
        answer.put("gateway_token", account.ppsToken);
        answer.put("token_ttl", TOKEN_TTL);
        return answer;
    }

    private String gatewayHost() {
        return server.baseUrl().replaceFirst("^https?://", "");
    }

    private static Map<String, Object> refusal(String code, String message) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("success", false);
        map.put("user_errors", java.util.Collections.singletonList(message));
        map.put("error_codes", java.util.Collections.singletonList(code));
        return map;
    }
}
