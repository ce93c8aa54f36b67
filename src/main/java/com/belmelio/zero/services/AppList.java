/*
 * Keeps a map from uid to ApplicationInfo for the packages whose traffic the tunnel carries.
 * loadApps rebuilds it and getApps returns a copy. Both methods lock the singleton, so a reader
 * never sees a half-filled map.
 */
package com.belmelio.zero.services;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.belmelio.sdk.core.util.Preferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The installed apps whose traffic goes through the zero-rated tunnel, by user id: the host app
 * and the packages named in the SDK preference "com.belmelio.zero.APP_PACKAGES" (comma separated).
 */
public enum AppList {
    INSTANCE;

    private final Map<Integer, ApplicationInfo> apps = new HashMap<>();

    public synchronized void loadApps(Context context) {
        // Cleared first, so packages dropped from the preference also drop out of the map.
        apps.clear();
        PackageManager pm = context.getPackageManager();
        // The host package always comes first. With an empty preference the string ends in a comma
        // whose empty piece is skipped; for example "a, ,b" yields a and b after trimming.
        String packages = context.getPackageName() + "," + Preferences.getString("com.belmelio.zero.APP_PACKAGES", "");
        for (String name : packages.split(",")) {
            name = name.trim();
            if (name.isEmpty()) {
                continue;
            }
            try {
                ApplicationInfo info = pm.getApplicationInfo(name, 0);
                // Keyed by uid, so packages that share a uid keep only the last one listed; names
                // that are not installed are dropped silently.
                apps.put(info.uid, info);
            } catch (PackageManager.NameNotFoundException ignored) {
                // not installed
            }
        }
    }

    public synchronized Map<Integer, ApplicationInfo> getApps() {
        return new HashMap<>(apps);
    }
}
