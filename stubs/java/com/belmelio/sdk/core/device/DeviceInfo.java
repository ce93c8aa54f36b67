// Stand-in for the belmelio SDK core's device information (platform level of the device).
package com.belmelio.sdk.core.device;

import android.os.Build;

public final class DeviceInfo {

    private DeviceInfo() {
    }

    public static int getId() {
        return Build.VERSION.SDK_INT;
    }
}
