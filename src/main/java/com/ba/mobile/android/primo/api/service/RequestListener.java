/*
 * statusCode alone tells a real HTTP reply from the two sentinel values, so implementations check
 * it before reading the error body.
 */
package com.ba.mobile.android.primo.api.service;

/**
 * Result of a voicemail (YouMail) API call: the raw response body, or the HTTP status (-1 when no
 * response arrived, 2 when the request could not be built) with the error body.
 */
public interface RequestListener {

    void onSuccess(String response);

    void onError(int statusCode, String response);
}
