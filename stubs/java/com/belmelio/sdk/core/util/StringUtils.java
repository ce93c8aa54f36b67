// Stand-in for the belmelio SDK core's string helper (second name used by the rewards SDK).
package com.belmelio.sdk.core.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
