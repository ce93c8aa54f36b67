// Stand-in for the simplifii framework's key/value preferences (same store as utility.Preferences).
package simplifii.framework.util;

public final class Preferences {

    private Preferences() {
    }

    public static void putString(String key, String value) {
        simplifii.framework.utility.Preferences.get().edit().putString(key, value).apply();
    }

    public static String getString(String key, String defaultValue) {
        return simplifii.framework.utility.Preferences.get().getString(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        simplifii.framework.utility.Preferences.get().edit().putBoolean(key, value).apply();
    }

    public static boolean isUserLoggedIn() {
        return simplifii.framework.utility.Preferences.get().getBoolean("isUserLoggedIn", false);
    }
}
