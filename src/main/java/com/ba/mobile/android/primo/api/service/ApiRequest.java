/*
 * Everything but repeatNumber is final and set once in the constructor, so a resend after a token
 * refresh reuses the same key, tag, listener and parameters while only the count changes. The
 * varargs array is kept as passed, so later changes the caller makes to it show here.
 */
package com.ba.mobile.android.primo.api.service;

/**
 * A voicemail API call that was sent and may have to be sent again after a token refresh: the
 * request key (the URL pattern before its values are filled in), the tag (the URL actually sent),
 * the caller's listener, the call's own parameters and how often it was repeated.
 */
public class ApiRequest {

    private final String request;
    private final String tag;
    private final RequestListener listener;
    private final Object[] parameter;
    /**
     * Starts at 0; only setRepeatNumber changes it, nothing in this class increments it.
     */
    private int repeatNumber;

    public ApiRequest(String request, String tag, RequestListener listener, Object... parameter) {
        this.request = request;
        this.tag = tag;
        this.listener = listener;
        this.parameter = parameter;
    }

    public String getRequest() {
        return request;
    }

    public String getTag() {
        return tag;
    }

    public RequestListener getListener() {
        return listener;
    }

    public Object[] getParameter() {
        return parameter;
    }

    public int getRepeatNumber() {
        return repeatNumber;
    }

    public void setRepeatNumber(int repeatNumber) {
        this.repeatNumber = repeatNumber;
    }
}
