/*
 * Keeps the login session in UserPreferences and moves it between stored values and outgoing
 * requests. storeCookies saves the session cookie from reply headers, attachCookies and
 * attachLoginToken add the cookie and the login token to requests, and the save and get methods
 * write and read the tokens. The singleton holds no fields, so every instance reads the same
 * stored values. clearSession blanks the tokens and drops the instance, so the next getInstance
 * builds a new one.
 */
package com.ba.mobile.android.primo.api.account;

import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.prefs.UserPreferences;

import java.util.HashMap;
import java.util.Map;

public class SessionManager {

    private static final String TAG = "d";
    private static SessionManager instance;

    private SessionManager() {
    }

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }

        return instance;
    }

    public static void clearSession() {
        try {
            UserPreferences.getInstance().setLoginToken("");
            UserPreferences.getInstance().setRefreshToken("");
            UserPreferences.getInstance().setLoginTokenTime(0);
            UserPreferences.getInstance().setVoiceMailToken("");
            UserPreferences.getInstance().setVoiceMailAccountId("");
        } finally {
            // Inside finally, so the instance is dropped even if a preference write throws.
            instance = null;
        }
    }

    public final void storeCookies(Map<String, String> headers) {
        if (headers.containsKey("Set-Cookie")) {
            // Only a Set-Cookie value starting with session is handled, and a map shows just one
            // such value. For session=abc; Path=/ the ID is abc, and the whole raw string,
            // attributes included, is stored. session=deleted clears the stored session, and
            // session= yields an empty ID and changes nothing.
            if (headers.get("Set-Cookie").startsWith("session")) {
                String rawCookie = headers.get("Set-Cookie");

                String sessionId = "";
                String[] firstSplit;
                if (rawCookie.length() > 0) {
                    firstSplit = rawCookie.split(";");
                    String[] sessionIdPair = firstSplit[0].split("=");
                    sessionId = sessionIdPair.length > 1 ? sessionIdPair[1] : "";
                }

                if (sessionId != null && sessionId.length() > 0) {
                    if (!sessionId.equalsIgnoreCase("deleted")) {
                        UserPreferences.getInstance().setSession(rawCookie);
                    } else {
                        UserPreferences.getInstance().setSession("");
                    }
                }
            }
        }
    }

    public final void attachCookies(Map<String, String> headers) {
        String session = UserPreferences.getInstance().getSession();
        if (session != null && session.length() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(session);

            if (headers.containsKey("Cookie")) {
                sb.append("; ");
                sb.append(headers.get("Cookie"));
            }
            // The result is the stored session first, then any Cookie value already in the map,
            // joined by a semicolon and space.
            headers.put("Cookie", sb.toString());
        }
    }

    public final void attachLoginToken(Map<String, String> params) {
        String loginToken = UserPreferences.getInstance().getLoginToken();

        if (loginToken != null && loginToken.length() > 0) {
            // A map created here is local, so when params is null the token reaches no request.
            if (params == null) {
                params = new HashMap<String, String>();
            }
            params.put("login_token", loginToken);
        }
    }

    public String getLoginToken() {
        return UserPreferences.getInstance().getLoginToken();
    }

    public void saveLoginToken(String loginToken) {
        UserPreferences.getInstance().setLoginToken(loginToken);
        saveLoginTokenTime(loginToken);
    }

    public void saveRefreshToken(String refreshToken) {
        UserPreferences.getInstance().setRefreshToken(refreshToken);
    }

    public void saveLoginTokenTime(String loginToken) {
        // The first ten characters of a token longer than ten are read as an int, so 0123456789abc
        // gives 123456789. A prefix above 2147483647, such as 9999999999, or one with a non-digit
        // throws NumberFormatException, which is logged and leaves the stored time unchanged.
        if (loginToken != null && loginToken.trim().length() > 10) {
            String loginTokenTime = loginToken.substring(0, 10);

            try {
                Integer loginTokenTimeInt = Integer.parseInt(loginTokenTime);

                UserPreferences.getInstance().setLoginTokenTime(loginTokenTimeInt);
            } catch (NumberFormatException ex) {
                LogManager.getInstance().logWithError(3, TAG, "saveLoginTokenTime", ex);
            }
        }
    }

    public void saveVoiceMailToken(String voiceMailToken) {
        UserPreferences.getInstance().setVoiceMailToken(voiceMailToken);
    }

    public String getVoiceMailToken() {
        return UserPreferences.getInstance().getVoiceMailToken();
    }

    public String getVoiceMailAccountId() {
        return UserPreferences.getInstance().getVoiceMailAccountId();
    }
}
