/*
 * Turns an answer already parsed into a JSONObject into SIP and messaging credentials plus gateway
 * details. Its parseJson override differs from ApiResponse's in two ways: it takes a JSONObject
 * rather than a String, and it never fills the inherited error and warning lists. Each known key
 * is copied through its setter, with null or 0 for absent keys, and the same instance is returned.
 * A JSONException is logged and gives null.
 */
package com.ba.mobile.android.primo.api.account3;

import com.ba.mobile.android.primo.account.LogManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SipAccountResponse extends ApiResponse {

    private String alias;
    private String password;
    private String xmpp_password;
    private String xmpp_username;
    private String pps_token;
    private String ixnx_token;
    private String platform;
    private String gateway_host;
    private String gateway_token;
    private int token_ttl;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getXmpp_password() {
        return xmpp_password;
    }

    public void setXmpp_password(String xmpp_password) {
        this.xmpp_password = xmpp_password;
    }

    public String getXmpp_username() {
        return xmpp_username;
    }

    public void setXmpp_username(String xmpp_username) {
        this.xmpp_username = xmpp_username;
    }

    public String getPps_token() {
        return pps_token;
    }

    public void setPps_token(String pps_token) {
        this.pps_token = pps_token;
    }

    /**
     * ixnx_token and platform have setters but no getters, so what parseJson stores there cannot
     * be read through this class.
     */
    public void setIxnx_token(String ixnx_token) {
        this.ixnx_token = ixnx_token;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getGateway_host() {
        return gateway_host;
    }

    public void setGateway_host(String gateway_host) {
        this.gateway_host = gateway_host;
    }

    public String getGateway_token() {
        return gateway_token;
    }

    public void setGateway_token(String gateway_token) {
        this.gateway_token = gateway_token;
    }

    public int getToken_ttl() {
        return token_ttl;
    }

    public void setToken_ttl(int token_ttl) {
        this.token_ttl = token_ttl;
    }

    private static final String TAG = "ag";

    @Override
    public Object parseJson(Object json) {
        // The argument must be a JSONObject or null; a String or any other type fails this cast
        // with a ClassCastException, which is not caught.
        JSONObject jsonData = (JSONObject)json;
        if(jsonData != null)
        {
            try {

                // Read with getBoolean, so a missing key gives false, but a value not readable as
                // a boolean throws into the catch below.
                setSuccess(jsonData.has("success") ? jsonData.getBoolean("success") : false);
                // Keys are read in this order; if one throws, fields set above it keep their new
                // values even though the method returns null.
                setPassword(jsonData.has("password") ? jsonData.getString("password") : null);
                setAlias(jsonData.has("alias") ? jsonData.getString("alias") : null);
                setXmpp_password(jsonData.has("xmpp_password") ? jsonData.getString("xmpp_password") : null);
                setXmpp_username(jsonData.has("xmpp_username") ? jsonData.getString("xmpp_username") : null);
                setPps_token(jsonData.has("pps_token") ? jsonData.getString("pps_token") : null);
                setIxnx_token(jsonData.has("ixnx_token") ? jsonData.getString("ixnx_token") : null);
                setPlatform(jsonData.has("platform") ? jsonData.getString("platform") : null);
                setGateway_host(jsonData.has("gateway_host") ? jsonData.getString("gateway_host") : null);
                setGateway_token(jsonData.has("gateway_token") ? jsonData.getString("gateway_token") : null);
                // An absent token_ttl gives 0, which cannot be told apart from a real zero.
                setToken_ttl(jsonData.has("token_ttl") ? jsonData.getInt("token_ttl") : 0);

                return this;

            } catch (JSONException e) {
                LogManager.getInstance().logWithError(3, TAG, "parseJson", e);
                return null;
            }
        }
        return null;
    }
}
