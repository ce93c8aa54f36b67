// Stand-in for the belmelio SDK core's clock.
package com.belmelio.sdk.core.util;

public final class Clock {

    private Clock() {
    }

    public static long now() {
        return System.currentTimeMillis();
    }
}
