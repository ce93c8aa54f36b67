// Stand-in for the simplifii framework's display preferences (same store as utility.Preferences).
package simplifii.framework.util;

public final class Prefs {

    private Prefs() {
    }

    public static String getString(String key, String defaultValue) {
        return simplifii.framework.utility.Preferences.get().getString(key, defaultValue);
    }

    public static String getCurrencyUnit() {
        return simplifii.framework.utility.Preferences.getCurrency();
    }

    public static void setCurrencyUnit(String unit) {
        simplifii.framework.utility.Preferences.get().edit().putString("currencyUnit", unit).apply();
    }
}
