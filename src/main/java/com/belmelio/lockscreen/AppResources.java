/*
 * Finds the host app's resource ids by reflection at run time and exposes them through nested
 * classes named like R's, so callers write AppResources.string.app_name as they would write
 * R.string.app_name. Each nested class fills its fields the first time it is used, calling find
 * once per field. A missing class or field gives 0 instead of an exception.
 */
package com.belmelio.lockscreen;

/**
 * The lock screen's resource ids, looked up by name in the host app's generated R, so the SDK
 * code does not depend on the app package at compile time.
 */
public final class AppResources {

    /**
     * Prefix of the app's R class; find appends the nested class name after "$", the binary name
     * Class.forName needs for R.string and the like.
     */
    private static final String APP_R = "com.primo.mobile.android.app.R$";

    private AppResources() {
    }

    /**
     * Example: find("string", "app_name") loads the app's R$string class and reads its static
     * app_name int. Any ReflectiveOperationException, such as a missing class or field, returns 0,
     * which Android never assigns as a resource id.
     */
    static int find(String type, String name) {
        try {
            return Class.forName(APP_R + type).getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            return 0;
        }
    }

    /**
     * The values are fixed once this class initialises, so a resource missing at that point stays
     * 0 for the life of the process.
     */
    public static final class string {
        public static final int app_name = find("string", "app_name");
        public static final int dismiss_snack_bar = find("string", "dismiss_snack_bar");
        public static final int draw_overlay_desc = find("string", "draw_overlay_desc");
        public static final int draw_overlay_title = find("string", "draw_overlay_title");
        public static final int permission_denied = find("string", "permission_denied");
        public static final int permission_denied_general = find("string", "permission_denied_general");
        public static final int permission_deny = find("string", "permission_deny");
        public static final int permission_retry = find("string", "permission_retry");
        public static final int text_confirm_pin_mismatch = find("string", "text_confirm_pin_mismatch");
        public static final int text_enter_pin = find("string", "text_enter_pin");
        public static final int text_invalid_pin_settings = find("string", "text_invalid_pin_settings");
        public static final int text_pin_has_been_saved = find("string", "text_pin_has_been_saved");
        public static final int usage_stats_desc = find("string", "usage_stats_desc");
        public static final int usage_stats_title = find("string", "usage_stats_title");
        public static final int version_settings = find("string", "version_settings");
    }

    public static final class color {
        public static final int received_text = find("color", "received_text");
    }

    public static final class drawable {
        public static final int ic_launcher = find("drawable", "ic_launcher");
    }

    public static final class id {
        public static final int pin = find("id", "pin");
        public static final int pin_confirm = find("id", "pin_confirm");
        public static final int version_number = find("id", "version_number");
    }

    public static final class layout {
        public static final int pin = find("layout", "pin");
        public static final int preferences = find("layout", "preferences");
    }

    public static final class xml {
        public static final int prefs = find("xml", "prefs");
        public static final int prefs_debug = find("xml", "prefs_debug");
    }
}
