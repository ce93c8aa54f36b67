// Stand-in for Firebase instance ids (push not rebuilt here): each sender gets one random token per install, kept in memory until it is deleted.
package com.google.firebase.iid;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static final String DEFAULT_SCOPE = "*";

    private final String id = UUID.randomUUID().toString().replace("-", "");
    private final Map<String, String> tokens = new HashMap<>();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        return tokenFor(DEFAULT_SCOPE);
    }

    public synchronized String getToken(String senderId, String scope) throws IOException {
        if (senderId == null || scope == null) {
            throw new IOException("missing sender id or scope");
        }
        return tokenFor(senderId + "/" + scope);
    }

    public synchronized void deleteToken(String senderId, String scope) throws IOException {
        if (senderId == null || scope == null) {
            throw new IOException("missing sender id or scope");
        }
        tokens.remove(senderId + "/" + scope);
    }

    /** Deletes every token of this install, as a reset of its instance id does; the next getToken hands out a new one. */
    public synchronized void deleteInstanceId() throws IOException {
        tokens.clear();
    }

    /** Whether this install holds the token: issued here and not deleted since (the messaging stand-in delivers only to such). */
    public synchronized boolean holds(String token) {
        return token != null && tokens.containsValue(token);
    }

    private String tokenFor(String key) {
        String token = tokens.get(key);
        if (token == null) {
            token = id + ":" + UUID.randomUUID().toString().replace("-", "");
            tokens.put(key, token);
        }
        return token;
    }
}
