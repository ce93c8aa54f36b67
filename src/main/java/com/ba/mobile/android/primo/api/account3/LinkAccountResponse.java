/*
 * Parses a login or account-link answer into credentials, tokens, gateway details, direct-dial
 * state and a sign-up flag. parseJson overrides the ApiResponse2 version: it builds a JSONObject
 * from the String answer, copies each known key through its setter with a default for absent keys,
 * and returns the same instance. Any parse error gives null. hasAC0002 scans the error codes for
 * one code. ixnx, ixnx_token, message and platform have setters but no getters. login_token,
 * refresh_token, social_providers and buddies have getters, but parseJson never fills them.
 */
package com.ba.mobile.android.primo.api.account3;

import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.api.account2.ContactRef;
import com.ba.mobile.android.primo.api.account2.SocialAccounts;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkAccountResponse extends ApiResponse2 {

    private SocialAccounts social_providers;
    private String alias;
    private String password;
    private String xmpp_password;
    private String xmpp_username;
    private String pps_token;
    private String ixnx;
    private String ixnx_token;
    private String user_identifier;
    private String username;
    private String message;
    private String platform;
    private String gateway_host;
    private String gateway_token;
    private String refresh_token;
    private String login_token;
    /**
     * Starts false, and parseJson writes false again when the key is absent or not true.
     */
    private boolean is_signup = false;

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

    /**
     * No setter exists and parseJson does not read login_token, so after a parse it is still null;
     * the same holds for refresh_token below.
     */
    public String getLogin_token() {
        return login_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setIxnx(String ixnx) {
        this.ixnx = ixnx;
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

    public void setIxnx_token(String ixnx_token) {
        this.ixnx_token = ixnx_token;
    }

    public String getUser_identifier() {
        return user_identifier;
    }

    public void setUser_identifier(String user_identifier) {
        this.user_identifier = user_identifier;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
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

    /**
     * Zero when the answer had no token_ttl key; a value that cannot be read as an int makes
     * parseJson fail.
     */
    public int getToken_ttl() {
        return token_ttl;
    }

    public void setToken_ttl(int token_ttl) {
        this.token_ttl = token_ttl;
    }

    private int token_ttl;


    private boolean did;
    private Long did_expires;
    private String PUID;

    public String getPUID() {
        return PUID;
    }

    public void setPUID(String PUID) {
        this.PUID = PUID;
    }

    public boolean isDid() {
        return did;
    }

    public void setDid(boolean did) {
        this.did = did;
    }

    /**
     * Holds -1 when the answer lacked did_expires, which keeps it apart from a real value; it is
     * null only if parseJson never reached that key.
     */
    public Long getDid_expires() {
        return did_expires;
    }

    public void setDid_expires(Long did_expires) {
        this.did_expires = did_expires;
    }


    public SocialAccounts getSocial_providers() {
        return social_providers;
    }

    public void setIs_signup(boolean is_signup) {
        this.is_signup = is_signup;
    }

    public boolean isIs_signup() {
        return is_signup;
    }

    private static final String TAG = "aq";

    @Override
    public Object parseJson(Object json) {

        Gson gson = new Gson();

        if (json instanceof String) {

            String retValue = (String) json;

            // The JSONObject is built through the JSONObject(String) constructor that
            // ApiResponse uses. A malformed string is logged and the parse returns null.
            JSONObject jsonData;
            try {
                jsonData = new JSONObject(retValue);
            } catch (JSONException e) {
                LogManager.getInstance().logWithError(3, TAG, "parseJson", e);
                return null;
            }


            if (jsonData != null) {

                try {

                    // Uses getBoolean, not ApiResponse's string comparison, so a value that cannot
                    // be read as a boolean throws and the method returns null.
                    setSuccess(jsonData.has("success") && jsonData.getBoolean("success"));
                    // Each key is checked with has() first, so absent keys map to null instead of
                    // throwing. Keys are read in this order, and a JSONException stops the run
                    // while leaving earlier fields set.
                    setPassword(jsonData.has("password") ? jsonData.getString("password") : null);
                    setAlias(jsonData.has("alias") ? jsonData.getString("alias") : null);
                    setXmpp_password(jsonData.has("xmpp_password") ? jsonData.getString("xmpp_password") : null);
                    setXmpp_username(jsonData.has("xmpp_username") ? jsonData.getString("xmpp_username") : null);
                    setPps_token(jsonData.has("pps_token") ? jsonData.getString("pps_token") : null);
                    setIxnx(jsonData.has("ixnx") ? jsonData.getString("ixnx") : null);
                    setIxnx_token(jsonData.has("ixnx_token") ? jsonData.getString("ixnx_token") : null);
                    setUser_identifier(jsonData.has("user_identifier") ? jsonData.getString("user_identifier") : null);
                    setUsername(jsonData.has("username") ? jsonData.getString("username") : null);
                    setPlatform(jsonData.has("platform") ? jsonData.getString("platform") : null);
                    setGateway_host(jsonData.has("gateway_host") ? jsonData.getString("gateway_host") : null);
                    setGateway_token(jsonData.has("gateway_token") ? jsonData.getString("gateway_token") : null);
                    setToken_ttl(jsonData.has("token_ttl") ? jsonData.getInt("token_ttl") : 0);
                    setPUID(jsonData.has("PUID") ? jsonData.getString("PUID") : null);
                    setDid(jsonData.has("did") && jsonData.getBoolean("did"));
                    setDid_expires(jsonData.has("did_expires") ? jsonData.getLong("did_expires") : -1L);
                    setIs_signup(jsonData.has("is_signup") && jsonData.getBoolean("is_signup"));
                    return this;

                } catch (JSONException e) {

                    LogManager.getInstance().logWithError(3, TAG, "parseJson", e);
                }
            }
        }
        return null;
    }

    /**
     * No setter exists and parseJson does not read it, so getBuddies returns the field as stored.
     */
    private ArrayList<ContactRef> buddies;

    public ArrayList<ContactRef> getBuddies() {
        return buddies;
    }

    // True when the server reported error code AC0002.
    public boolean hasAC0002()
    {
        // A null or empty list yields false. Matching ignores case, so "ac0002" also counts. This
        // class's parseJson does not fill error_codes, so the result depends on how that inherited
        // field was set.
        if(error_codes != null)
        {
            if(!error_codes.isEmpty())
            {
                for (String code : error_codes) {
                    if("AC0002".equalsIgnoreCase(code))
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

}
