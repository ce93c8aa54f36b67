// Stand-in for TedPermission's result listener (com.gun0912.tedpermission.PermissionListener).
package com.gun0912.tedpermission;

import java.util.ArrayList;

public interface PermissionListener {

    void onPermissionGranted();

    default void onPermissionDenied(ArrayList<String> deniedPermissions) {
    }
}
