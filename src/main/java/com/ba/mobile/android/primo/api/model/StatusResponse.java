package com.ba.mobile.android.primo.api.model;

/**
 * The status part of a voicemail (YouMail) API answer. statusCode 403 means the voicemail token is
 * no longer valid.
 */
public class StatusResponse {

    private Integer statusCode;
    private String shortMessage;
    private String longMessage;

    public Integer getStatusCode() {
        return statusCode;
    }

    public String getShortMessage() {
        return shortMessage;
    }

    public String getLongMessage() {
        return longMessage;
    }
}
