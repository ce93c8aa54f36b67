/*
 * Holds a user identifier, login, refresh and gateway tokens, a gateway host and a token lifetime
 * on top of ApiResponse2. Only getters exist and nothing in the class assigns the fields, so
 * unassigned strings read as null and token_ttl as 0.
 */
package com.ba.mobile.android.primo.api.account3;

public class RefreshTokenResponse extends ApiResponse2 {


    private String user_identifier;
    private String login_token;
    private String gateway_host;
    private int token_ttl;
    private String refresh_token;
    private String gateway_token;

    public String getLogin_token() {
        return login_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public String getUser_identifier() {
        return user_identifier;
    }

    public String getGateway_host() {
        return gateway_host;
    }

    public String getGateway_token() {
        return gateway_token;
    }

    public int getToken_ttl() {
        return token_ttl;
    }

    private static final String TAG = "au";

}
