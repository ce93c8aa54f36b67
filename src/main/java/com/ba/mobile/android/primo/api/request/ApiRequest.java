/*
 * Builds the user-identity part of an API request from an AccountProfile, either as a string map
 * or as a JSONObject, and both follow the same rules. Subclasses override both getParameters
 * overloads. Each one calls the base version first and then adds its own fields, so the identity
 * checks run before any subclass field is read. Failed checks go through logDAndTrow, which logs
 * the text under TAG and then throws it as a plain Throwable.
 */
package com.ba.mobile.android.primo.api.request;

import android.util.Log;

import com.ba.mobile.android.primo.api.account2.AccountProfile;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.util2.CountryRegistry;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class ApiRequest {

    private String TAG = ApiRequest.class.getSimpleName();
    /**
     * Replaces the class-name default of TAG, so log entries carry whatever tag the subclass
     * passes in.
     */
    public ApiRequest(String TAG) {
        this.TAG = TAG;
    }

    /**
     * Puts the user identification from the profile into a map. Subclasses add their own params.
     */
    public Map<String, String> getParameters(AccountProfile profile) throws Throwable {

        Map<String, String> map = new HashMap<>();

        // A username shorter than five characters is ignored. For example, "abcd" falls through to
        // the msisdn branch.
        if (profile != null && profile.getUser() != null && profile.getUser().getUsername() != null &&  profile.getUser().getUsername().length() >= 5){
            map.put("username", profile.getUser().getUsername() );
        }
        else if(profile != null  && profile.getMsisdn() != null && profile.getMsisdn().length() >= 5){
            map.put("username", profile.getMsisdn() );
            // The msisdn route also needs a country whose trimmed length is two and that
            // CountryRegistry accepts. The untrimmed value is the one that is checked and stored.
            if(profile.getUser() != null && profile.getUser().getCountry() != null && profile.getUser().getCountry().trim().length() == 2 && CountryRegistry.getInstance().isValidCountryCode(profile.getUser().getCountry())){
               map.put("country",profile.getUser().getCountry());
            } else logDAndTrow("Country validation error!");
        }else
            logDAndTrow("Username or Msisdn need to be entered!");

        return map;
    }

    /**
     * Puts the user identification from the profile into a JSON object. Subclasses add their own params.
     */
    public JSONObject getParameters(Object object) throws Throwable {

        // A caller holding an AccountProfile-typed reference gets the Map overload instead. Here,
        // an argument that is not an AccountProfile throws ClassCastException.
        AccountProfile profile = (AccountProfile)object;

        JSONObject json = new JSONObject();

        if (profile != null && profile.getUser() != null && profile.getUser().getUsername() != null &&  profile.getUser().getUsername().length() >= 5){
            json.put("username", profile.getUser().getUsername() );
        }
        else if(profile != null  && profile.getMsisdn() != null && profile.getMsisdn().length() >= 5){
            json.put("username", profile.getMsisdn() );
            if(profile.getUser() != null && profile.getUser().getCountry() != null && profile.getUser().getCountry().trim().length() == 2 && CountryRegistry.getInstance().isValidCountryCode(profile.getUser().getCountry())){
                json.put("country",profile.getUser().getCountry());
            } else logDAndTrow("Country validation error!");
        }else
            logDAndTrow("Username or Msisdn need to be entered!");

        return json;
    }

    protected void logDAndTrow (String log_text) throws Throwable {
        LogManager.getInstance().logEntry(Log.DEBUG,-1, TAG, log_text);
        throw new Throwable(log_text);

    }
}
