/*
 * Receives the outcome of a permission request, identified by its request code.
 */
package com.ba.mobile.android.primo.permission;

public interface PermissionResultListener {
    void onGranted(int requestCode);
    void onDenied(int requestCode);
}
