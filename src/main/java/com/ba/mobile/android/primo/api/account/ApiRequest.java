/*
 * Carries a request's URL, its callback, optional extra parameters and a retry count the caller
 * can set.
 */
package com.ba.mobile.android.primo.api.account;

public class ApiRequest {

    private String url;
    private ApiCallback callback;
    private Object[] params;
    private int retryCount;

    public ApiRequest(String url, ApiCallback callback, Object... params) {
        this.url = url;
        this.callback = callback;
        this.params = params;
    }

    /**
     * With this constructor params stays null; with either constructor retryCount starts at 0.
     */
    public ApiRequest(String url, ApiCallback callback) {
        this.callback = callback;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public ApiCallback getCallback() {
        return callback;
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
