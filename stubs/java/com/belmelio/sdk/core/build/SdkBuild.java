// Stand-in for the belmelio SDK core's build information.
package com.belmelio.sdk.core.build;

public final class SdkBuild {

    private static final int SDK_VERSION = 1;

    private SdkBuild() {
    }

    public static int getSdkVersion() {
        return SDK_VERSION;
    }
}
