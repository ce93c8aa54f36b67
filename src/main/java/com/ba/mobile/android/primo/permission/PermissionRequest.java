/*
 * Describes one queued permission dialog: the permission name, its request code and the activity
 * that will request it, because PermissionManager may show it later while handling another
 * dialog's result.
 */
package com.ba.mobile.android.primo.permission;

import android.app.Activity;

public class PermissionRequest {
    private String permission;
    private int code;
    private Activity activity;

    public PermissionRequest(String permission, int requestCode, Activity activity) {
        this.permission = permission;
        this.code = requestCode;
        this.activity = activity;
    }

    public String getPermission() {
        return permission;
    }

    public int getCode() {
        return code;
    }

    public Activity getActivity() {
        return activity;
    }
}
