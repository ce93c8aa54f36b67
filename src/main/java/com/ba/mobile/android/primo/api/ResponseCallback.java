package com.ba.mobile.android.primo.api;

/**
 * Success passes the body text and a sender-specific string (the request tag, the parsed error
 * message, or null); failure passes the status code and the error body, or the exception message
 * when a downloaded file cannot be written.
 */
public interface ResponseCallback {
    void onSuccess(String response, String url);

    void onError(int statusCode, String errorBody);
}
