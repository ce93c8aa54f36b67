/*
 * Gson model of the subscriber's date of birth and gender, both kept as the raw strings of the
 * answer.
 */
package com.belmelio.datarewards.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The subscriber's profile as returned by the SDK's subscribe call.
 */
public class Subscription {

    /**
     * Kept as the answer's text; nothing here parses or checks the date.
     */
    @Expose
    @SerializedName("date_of_birth")
    private String dateOfBirth;

    @Expose
    @SerializedName("gender")
    private String gender;

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getGender() {
        return gender;
    }
}
