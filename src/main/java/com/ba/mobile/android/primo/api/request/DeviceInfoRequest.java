/*
 * Builds device-description parameters as a string map or as a JSON object. Both overrides run the
 * same checks in the same order on top of the ApiRequest result. os and device are required.
 * favorite, city and state are added only when they pass range or length checks. country is
 * optional, but once it has two characters it must pass the CountryRegistry check or be reported
 * through logDAndTrow.
 */
package com.ba.mobile.android.primo.api.request;

import java.util.Map;

import org.json.JSONObject;

import com.ba.mobile.android.primo.api.account2.AccountProfile;
import com.ba.mobile.android.primo.util2.CountryRegistry;

public class DeviceInfoRequest extends ApiRequest {

    private static final String TAG = "p";

    private String os;
    private String device;
    /**
     * Boxed so that null means unset. Only 0 and 1 are ever sent.
     */
    private Integer favorite;
    private String city;
    private String state;
    private String country;

    public DeviceInfoRequest(String os, String device, Integer favorite, String city,String state, String country) {
        super(TAG);
        this.os = os;
        this.device = device;
        this.favorite = favorite;
        this.city = city;
        this.state = state;
        this.country = country;
    }

    @Override
    public Map<String, String> getParameters(AccountProfile accountProfile) throws Throwable {

        Map<String, String> map = super.getParameters(accountProfile);

        if(this.os != null) {
            map.put("os", this.os);
        } else {
            logDAndTrow("Device Operating System need to be entered!");
        }

        if(this.device != null){
            map.put("device", this.device);
        } else {
            logDAndTrow("Device model need to be entered!");
        }

        // favorite is null-checked before the comparisons unbox it. A value of 2 is dropped
        // silently, while 0 or 1 is sent here as "0" or "1" and in the JSON form as a number.
        if(this.favorite != null && (this.favorite == 1 || this.favorite ==0)) {
            map.put("favorite", "" + this.favorite);
        }

        if(this.city != null && isValidCity(this.city) ) {
            map.put("city", this.city);
        }

        // state is passed only when it has exactly two characters and is not trimmed, so " NY"
        // (three characters) is dropped.
        if(this.state!= null && this.state.length() == 2 ) {
            map.put("state", this.state);
        }

        // A country of the wrong length is skipped quietly. Only a two-character value that fails
        // the registry check is reported.
        if(this.country != null &&  this.country.trim().length() == 2 ) {
            if(CountryRegistry.getInstance().isValidCountryCode(this.country)) {
                map.put("country", this.country);
            } else {
                logDAndTrow("Country validation error!");
            }
        }

        return map;
    }

    @Override
    public JSONObject getParameters(Object param) throws Throwable {

        JSONObject jsonObject = super.getParameters(param);

        if(this.os != null) {
            jsonObject.put("os", this.os);
        } else {
            logDAndTrow("Device Operating System need to be entered!");
        }

        if(this.device != null){
            jsonObject.put("device", this.device);
        } else {
            logDAndTrow("Device model need to be entered!");
        }

        if(this.favorite != null && (this.favorite == 1 || this.favorite ==0)) {
            jsonObject.put("favorite", this.favorite);
        }

        if(this.city != null && isValidCity(this.city) ) {
            jsonObject.put("city", this.city);
        }

        if(this.state!= null && this.state.length() == 2 ) {
            jsonObject.put("state", this.state);
        }

        if(this.country != null &&  this.country.trim().length() == 2 ) {
            if(CountryRegistry.getInstance().isValidCountryCode(this.country)) {
                jsonObject.put("country", this.country);
            } else {
                logDAndTrow("Country validation error!");
            }
        }

        return jsonObject;
    }

    /**
     * Accepts lengths from 2 to 25 inclusive, so "LA" passes and a one-letter or 26-character name
     * fails. city must be non-null.
     */
    public boolean isValidCity(String city) {
        if(city.length() >= 2 && city.length() <= 25 ) {
            return true;
        } else {
            return  false;
        }
    }
}
