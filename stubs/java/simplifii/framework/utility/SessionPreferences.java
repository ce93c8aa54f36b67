// Stand-in for the simplifii framework's session preferences (same store as Preferences).
package simplifii.framework.utility;

import android.content.Context;

public final class SessionPreferences {

    private SessionPreferences() {
    }

    public static void init(Context context) {
        Preferences.init(context);
    }

    public static boolean isLoggedIn() {
        return Preferences.get().getBoolean("isUserLoggedIn", false);
    }

    public static String getString(String key, String defaultValue) {
        return Preferences.get().getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        Preferences.get().edit().putString(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        Preferences.get().edit().putBoolean(key, value).apply();
    }

    /** Drops every stored session value (logout). */
    public static void clear() {
        Preferences.get().edit().clear().apply();
    }
}
