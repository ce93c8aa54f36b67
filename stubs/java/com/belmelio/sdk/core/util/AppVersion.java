// Stand-in for the belmelio SDK core's host-app version helper.
package com.belmelio.sdk.core.util;

public final class AppVersion {

    private AppVersion() {
    }

    public static int getCode() {
        Integer code = AppInfo.getVersionCode();
        return code != null ? code : 0;
    }

    public static String getName() {
        return AppInfo.getVersionName();
    }
}
