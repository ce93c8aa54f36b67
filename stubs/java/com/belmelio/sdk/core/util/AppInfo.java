// Stand-in for the belmelio SDK core's app info helper (version of the host app or another package).
package com.belmelio.sdk.core.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.belmelio.sdk.core.SdkCore;

public final class AppInfo {

    private AppInfo() {
    }

    private static PackageInfo packageInfo(String packageName) {
        try {
            return SdkCore.getInstance().getContext().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getVersionName() {
        PackageInfo info = packageInfo(SdkCore.getInstance().getContext().getPackageName());
        return info != null ? info.versionName : null;
    }

    public static String getVersion() {
        return getVersionName();
    }

    public static Integer getVersionCode() {
        return getVersionCode(SdkCore.getInstance().getContext().getPackageName());
    }

    /**
     * @return the version code of the given package, or null when it is not installed
     */
    public static Integer getVersionCode(String packageName) {
        PackageInfo info = packageInfo(packageName);
        return info != null ? info.versionCode : null;
    }
}
