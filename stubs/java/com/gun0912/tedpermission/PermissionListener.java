// Stand-in for TedPermission's result listener (com.gun0912.tedpermission.PermissionListener).
package com.gun0912.tedpermission;

public interface PermissionListener {

    void onPermissionGranted();
}
