// Stand-in for the Zendesk SDK string helper (com.zendesk.util.StringUtils).
package com.zendesk.util;

public class StringUtils {

    public static boolean hasLength(String value) {
        return value != null && value.trim().length() > 0;
    }
}
