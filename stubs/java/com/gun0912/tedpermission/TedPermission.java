// Stand-in for TedPermission (com.gun0912.tedpermission.TedPermission): checks, requests missing ones, reports a grant.
package com.gun0912.tedpermission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class TedPermission {

    private final Context context;
    private String[] permissions = new String[0];
    private PermissionListener listener;

    public TedPermission(Context context) {
        this.context = context;
    }

    public TedPermission setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public TedPermission setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public void check() {
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            if (listener != null) listener.onPermissionGranted();
            return;
        }
        // A non-Activity context asks for nothing, and no outcome is reported after the request;
        // TedPermission itself calls back once the user answers.
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, denied.toArray(new String[0]), 0x7ED);
        }
    }
}
