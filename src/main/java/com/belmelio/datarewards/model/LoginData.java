/*
 * Gson model of the user inside a sign-up or OTP answer: the server's "_id" and a nested phone
 * object whose only mapped field is the verified flag.
 */
package com.belmelio.datarewards.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The user record in a sign-up or OTP answer.
 */
public class LoginData {

    public static class Phone {
        @Expose
        @SerializedName("verified")
        private boolean verified;

        public boolean getVerified() {
            return verified;
        }
    }

    @Expose
    @SerializedName("_id")
    private String _id;

    @Expose
    @SerializedName("phone")
    private Phone phone;

    public String get_id() {
        return _id;
    }

    /**
     * Null when the answer has no "phone" object, so check it before calling getVerified.
     */
    public Phone getPhone() {
        return phone;
    }
}
