/*
 * Place data from a suggestion, fixed at construction except for the country code and distance,
 * which setters fill in later. getName and getDescription return the same string, and the
 * coordinates stay text as received, so callers parse them when they need numbers.
 */
package com.ba.mobile.android.primo.contacts.model;

/**
 * A suggested place: its description (for example "Austin, TX, USA", also shown as its name), its
 * coordinates as text, its country code and its distance in meters from the user (0 when the
 * user's location is unknown).
 */
public class PlaceItem {

    private final String description;
    private final String longitude;
    private final String latitude;
    private String countryCode;
    /**
     * A boxed Float starting at 0, so a place never passed through setDistance still reads 0;
     * setDistance(null) makes it null.
     */
    private Float distance = 0f;

    public PlaceItem(String description, String longitude, String latitude) {
        this.description = description;
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public String getName() {
        return description;
    }

    public String getDescription() {
        return description;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public Float getDistance() {
        return distance;
    }

    public void setDistance(Float distance) {
        this.distance = distance;
    }
}
