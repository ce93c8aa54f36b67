/*
 * statusCode is an Integer, not an int, so it stays null when the answer carries no status.
 */
package com.ba.mobile.android.primo.api.model;

/**
 * The status part of a voicemail (YouMail) API answer. statusCode 403 means the voicemail token is
 * no longer valid.
 */
public class StatusResponse {

    private Integer statusCode;

    public Integer getStatusCode() {
        return statusCode;
    }
}
