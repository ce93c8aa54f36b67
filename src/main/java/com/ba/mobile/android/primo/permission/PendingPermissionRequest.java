/*
 * Pairs a result listener, which may be null, with its request code; PermissionManager keeps it
 * until the result for that code arrives.
 */
package com.ba.mobile.android.primo.permission;

public class PendingPermissionRequest {
    private PermissionResultListener callback;
    private int code;

    public PendingPermissionRequest(PermissionResultListener callback, int code) {
        this.callback = callback;
        this.code = code;
    }

    public PermissionResultListener getCallback() {
        return callback;
    }

    public int getCode() {
        return code;
    }
}
