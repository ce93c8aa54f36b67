// Stand-in for the app's servers: everything that the stand-in server keeps, in memory.
package standin.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/** Everything that the stand-in server keeps, in memory. Guarded by its own monitor. */
public final class State {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private int nextId = 1000;
    /** Messages that the server sent to e-mail addresses (username recovery, password resets), oldest first. */
    public final List<Mail> mails = new ArrayList<>();

    /** A message that the server sent to an address. */
    public static final class Mail {
        public final String to;
        public final String kind;
        public final String text;

        Mail(String to, String kind, String text) {
            this.to = to;
            this.kind = kind;
            this.text = text;
        }
    }

    /** A new account with its XMPP user on ejabberd; without a username (a social sign-up) it is named u&lt;id&gt;. */
    public synchronized Account createAccount(String username, String password) {
        String id = String.valueOf(nextId++);
        String name = username == null ? "u" + id : username.toLowerCase(Locale.ROOT);
        // The app addresses a chat partner as <username>@domain, so the XMPP user is the username.
        Account account = new Account(id, "sip" + id, token(8), name, token(12));
        account.username = name;
        account.password = password;
        account.ppsToken = token(16);
        account.profile.put("balance", 0.0);
        account.profile.put("did_trial_available", true);
        accounts.put(id, account);
        Ejabberd.register(account.xmppUsername, account.xmppPassword);
        return account;
    }

    public Account byUsername(String username) {
        return find(a -> username != null && username.equalsIgnoreCase(a.username));
    }

    public Account byEmail(String email) {
        return find(a -> email != null && email.equalsIgnoreCase(a.email()));
    }

    public Account byLoginToken(String token) {
        return find(a -> token != null && token.equals(a.loginToken));
    }

    public Account byRefreshToken(String token) {
        return find(a -> token != null && token.equals(a.refreshToken));
    }

    public Account byPpsToken(String token) {
        return find(a -> token != null && token.equals(a.ppsToken));
    }

    public Account byXmppUsername(String user) {
        return find(a -> user != null && user.equalsIgnoreCase(a.xmppUsername));
    }

    /** The account to which this provider identity (social_login_type and the provider's user id) is linked, or null. */
    public Account bySocialIdentity(String type, String userId) {
        return find(a -> userId != null && a.socialProviders().containsKey(type)
                && userId.equals(a.socialProviders().get(type).get("user_id")));
    }

    /** The account whose phone number (msisdn) or DID is this number, compared by their digits; or null. */
    public Account byNumber(String number) {
        String digits = number == null ? "" : number.replaceAll("\\D", "");
        return digits.isEmpty() ? null : find(a -> digits.equals(String.valueOf(a.profile.get("msisdn")).replaceAll("\\D", ""))
                || digits.equals(String.valueOf(a.profile.get("did")).replaceAll("\\D", "")));
    }

    /** The first account that matches, or null. */
    public synchronized Account find(Predicate<Account> match) {
        for (Account account : accounts.values()) {
            if (match.test(account)) {
                return account;
            }
        }
        return null;
    }

    public synchronized Collection<Account> accounts() {
        return new ArrayList<>(accounts.values());
    }

    public synchronized void mail(String to, String kind, String text) {
        mails.add(new Mail(to, kind, text));
    }

    /** A random token of the given number of bytes, hex encoded. */
    public static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
