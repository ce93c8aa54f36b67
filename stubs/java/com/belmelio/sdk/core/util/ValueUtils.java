// Stand-in for the belmelio SDK core's value helpers (JSON lookups, emptiness).
package com.belmelio.sdk.core.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class ValueUtils {

    private ValueUtils() {
    }

    public static String getString(JsonObject json, String key, String defaultValue) {
        if (json == null) return defaultValue;
        JsonElement element = json.get(key);
        return element == null || element.isJsonNull() ? defaultValue : element.getAsString();
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
