/*
 * Reports the VPN as enabled only when the app's native library directory is known and contains
 * the tunnel library file; each call checks the file system again.
 */
package com.belmelio.zero;

import android.content.pm.ApplicationInfo;

import com.belmelio.sdk.core.SdkCore;

import java.io.File;

/**
 * Whether the zero-rating VPN can run in this app: its native tunnel library must be packaged.
 */
public final class ZeroConfig {

    private static final String LIBRARY_FILE = "libaf_zero-lib.so";

    private ZeroConfig() {
    }

    public static boolean isEnabled() {
        ApplicationInfo info = SdkCore.getInstance().getContext().getApplicationInfo();
        return info.nativeLibraryDir != null && new File(info.nativeLibraryDir, LIBRARY_FILE).exists();
    }
}
