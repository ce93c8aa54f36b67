/*
 * Holds everything needed to rebuild and resend one PPS call: the tag URL that identifies it, the
 * caller's callback, the original arguments, and how many retries have been made.
 */
package com.ba.mobile.android.primo.api.pps;

/**
 * Represents a request to be send to pps server
 */
public class PpsRequest {
    private PpsCallback listener;
    /**
     * Stored in the order dispatchRequest expects. It stays null when the two-argument constructor
     * is used.
     */
    private Object [] params;
    /**
     * Starts at 0 and is raised by the request manager on each retry.
     */
    private int retryCount;
    private String url;

    public PpsRequest(String url,PpsCallback listener,Object ...params) {
        this.url = url;
        this.listener = listener;
        this.params = params;
    }

    public PpsRequest(String url,PpsCallback listener) {
        this.listener = listener;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public PpsCallback getListener() {
        return listener;
    }

    public Object[] getParams() {
        return params;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
}
