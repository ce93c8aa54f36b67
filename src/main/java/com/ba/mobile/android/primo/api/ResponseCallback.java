package com.ba.mobile.android.primo.api;

/**
 * Success passes the body text, failure the status code; both pass the URL.
 */
public interface ResponseCallback {
    void onSuccess(String response, String url);

    void onError(int statusCode, String url);
}
