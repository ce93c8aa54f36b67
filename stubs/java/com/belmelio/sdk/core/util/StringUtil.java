// Stand-in for the belmelio SDK core's string helper.
package com.belmelio.sdk.core.util;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
