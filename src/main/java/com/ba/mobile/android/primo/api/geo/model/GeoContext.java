/*
 * Gson model for one geography row: its name, country and coordinates, plus ancestor, variant,
 * neighbor and child lists that have no getters.
 */
package com.ba.mobile.android.primo.api.geo.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class GeoContext {
    @Expose
    private List<Object> ancestors = new ArrayList<Object>();
    @Expose
    private List<Object> variants = new ArrayList<Object>();
    @Expose
    private List<Object> neighbors = new ArrayList<Object>();
    @Expose
    private List<Object> children = new ArrayList<Object>();
    @Expose
    private String country;
    @Expose
    private Double latitude;
    @Expose
    private Double longitude;
    @Expose
    private String contextname;

    /**
     * @return The country
     */
    public String getCountry() {
        return country;
    }

    /**
     * @return The latitude
     */
    public Double getLatitude() {
        return latitude;
    }

    /**
     * @return The longitude
     */
    public Double getLongitude() {
        return longitude;
    }

    /**
     * @return The contextname
     */
    public String getContextname() {
        return contextname;
    }

}
