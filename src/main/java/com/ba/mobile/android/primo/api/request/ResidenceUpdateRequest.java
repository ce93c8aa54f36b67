/*
 * Adds an optional residence city, coordinates and location string to the identity parameters, all
 * set through setters before getParameters runs. Every field is dropped silently when it fails its
 * check. Unlike HomeLocationFields, nothing here throws beyond the base identity checks.
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

import java.util.Map;

import org.json.JSONObject;

public class ResidenceUpdateRequest extends ApiRequest {
    private static final String TAG = ResidenceUpdateRequest.class.getSimpleName();

    /**Parameter Descriptions
     @new_city: The user's residence city
     @residence_longitude: The longitude of the user's residence
     @residence_latitude: The latitude of the user's residence
     @residence_location_string: String version of the user's residence
     */

    private String new_city;
    private String residence_longitude;
    private String residence_latitude;
    private String residence_location_string;
    public ResidenceUpdateRequest() {
            super(TAG);

        }

    @Override
    public Map<String, String> getParameters(AccountProfile accountProfile) throws Throwable {
        Map<String, String> map = super.getParameters(accountProfile);
        // The city is sent under the key new_city only if its length is 2 to 25. For example,
        // "Rome" passes and "X" is dropped.
        if(new_city!=null && isValidCity(new_city)) {
            map.put("new_city", new_city);
        }
        // Empty strings count as absent. The coordinates are plain strings with no numeric or
        // range check, and each is sent independently of the other.
        if(residence_longitude!=null && !residence_longitude.equalsIgnoreCase(""))
            map.put("residence_longitude", residence_longitude);
        if(residence_latitude!=null && !residence_latitude.equalsIgnoreCase(""))
            map.put("residence_latitude", residence_latitude);
        if(residence_location_string!=null && !residence_location_string.equalsIgnoreCase(""))
            map.put("residence_location_string", residence_location_string);

        return map;
    }

    @Override
    public JSONObject getParameters(Object object) throws Throwable {
        // The checks and keys are the same as in the map form, but written into a JSONObject.
        JSONObject json = super.getParameters(object);
        if(new_city!=null && isValidCity(new_city)) {
            json.put("new_city", new_city);
        }
        if(residence_longitude!=null && !residence_longitude.equalsIgnoreCase(""))
            json.put("residence_longitude", residence_longitude);
        if(residence_latitude!=null && !residence_latitude.equalsIgnoreCase(""))
            json.put("residence_latitude", residence_latitude);
        if(residence_location_string!=null && !residence_location_string.equalsIgnoreCase(""))
            json.put("residence_location_string", residence_location_string);
        return json;
    }

    /**
     * Counts characters only, so any content between 2 and 25 characters passes. Null throws
     * NullPointerException, which is why callers test for null first.
     */
    public boolean isValidCity(String s) {
        return (s.length() >= 2 && s.length() <= 25);
    }

    /**
     * Stored unchecked. Validation happens only when parameters are built.
     */
    public void setNew_city(String new_city) {
        this.new_city = new_city;
    }

    public void setResidence_longitude(String residence_longitude) {
        this.residence_longitude = residence_longitude;
    }

    public void setResidence_latitude(String residence_latitude) {
        this.residence_latitude = residence_latitude;
    }

    public void setResidence_location_string(String residence_location_string) {
        this.residence_location_string = residence_location_string;
    }
}
