// Stand-in for the Facebook SDK's access token (Facebook login is not rebuilt here): no one is signed in unless a token is set.
package com.facebook;

import java.util.Date;

public class AccessToken {

    private static volatile AccessToken current;

    private final String token;
    private final String userId;
    private final Date expires;

    public AccessToken(String token, String userId, Date expires) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old = current;
        current = accessToken;
        // Calls trackers at once on this thread, even for an unchanged token; the SDK broadcasts
        // only changes.
        AccessTokenTracker.notifyChanged(old, accessToken);
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return expires != null && new Date().after(expires);
    }

    @Override
    public String toString() {
        return "{AccessToken userId:" + userId + " expired:" + isExpired() + "}";
    }
}
