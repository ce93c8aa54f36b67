/*
 * Adds an optional home city, home country and departure coordinates to the identity parameters,
 * all set through setters before getParameters is called. Each field is added only when it passes
 * its own check. Only the country can fail the whole call, and only when it has exactly two
 * characters but CountryRegistry rejects it.
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.api.account2.AccountProfile;
import com.ba.mobile.android.primo.util2.CountryRegistry;

import java.util.Map;

import org.json.JSONObject;

public class HomeLocationFields  extends ApiRequest{

    private static final String TAG = HomeLocationFields.class.getSimpleName();

    /**
     * Setters store their values unchecked. Validation happens only when parameters are built.
     */
    private String home_city;
    private String home_country;
    private String from_longitude;
    private String from_latitude;
    private String from_location_string;
    public HomeLocationFields() {
            super(TAG);
        }

    @Override
    public Map<String, String> getParameters(AccountProfile accountProfile) throws Throwable {
        Map<String, String> map = super.getParameters(accountProfile);
        // A city shorter than 2 or longer than 25 characters is dropped silently, for example a
        // one-letter name.
        if(home_city!=null && isValidCity(home_city)) {
            map.put("home_city", home_city);
        }
        // A country of any length other than two is ignored rather than rejected. For example, a
        // three-character value is dropped, while a two-character code unknown to CountryRegistry
        // throws.
        if(home_country!=null && home_country.length()==2) {
            if (CountryRegistry.getInstance().isValidCountryCode(home_country)) {
                map.put("home_country",home_country);
            } else logDAndTrow("Country validation error!");
        }
        // Each coordinate and the location string is sent as given when non-empty. No numeric or
        // range check is made, and either coordinate can be sent without the other.
        if(from_longitude!=null && !from_longitude.equalsIgnoreCase(""))
            map.put("from_longitude", from_longitude);
        if(from_latitude!=null && !from_latitude.equalsIgnoreCase(""))
            map.put("from_latitude", from_latitude);
        if(from_location_string!=null && !from_location_string.equalsIgnoreCase(""))
            map.put("from_location_string", from_location_string);

        return map;
    }

    @Override
    public JSONObject getParameters(Object object) throws Throwable {
        JSONObject json = super.getParameters(object);
        if(home_city!=null && isValidCity(home_city)) {
            json.put("home_city", home_city);
        }
        if(home_country!=null && home_country.length()==2) {
            if (CountryRegistry.getInstance().isValidCountryCode(home_country)) {
                json.put("home_country",home_country);
            } else logDAndTrow("Country validation error!");
        }
        if(from_longitude!=null && !from_longitude.equalsIgnoreCase(""))
            json.put("from_longitude", from_longitude);
        if(from_latitude!=null && !from_latitude.equalsIgnoreCase(""))
            json.put("from_latitude", from_latitude);
        if(from_location_string!=null && !from_location_string.equalsIgnoreCase(""))
            json.put("from_location_string", from_location_string);
        return json;
    }

    public void setHome_city(String home_city) {
        this.home_city = home_city;
    }

    public void setHome_country(String home_country) {
        this.home_country = home_country;
    }

    public void setFrom_longitude(String from_longitude) {
        this.from_longitude = from_longitude;
    }

    public void setFrom_latitude(String from_latitude) {
        this.from_latitude = from_latitude;
    }

    public void setFrom_location_string(String from_location_string) {
        this.from_location_string = from_location_string;
    }

    /**
     * Counts characters only, so any content passes. A null argument throws NullPointerException,
     * which is why callers test for null first.
     */
    public boolean isValidCity(String s) {
        return (s.length() >= 2 && s.length() <= 25);
    }
}
