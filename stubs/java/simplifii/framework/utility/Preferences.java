// Stand-in for the simplifii framework's preference store (one file shared by Preferences, Prefs and SessionPreferences).
package simplifii.framework.utility;

import android.content.Context;
import android.content.SharedPreferences;

public final class Preferences {

    static final String FILE = "simplifii_prefs";

    private static Context sContext;

    private Preferences() {
    }

    /** Called by the framework (BaseActivity, SessionPreferences) with the application context. */
    public static void init(Context context) {
        if (sContext == null && context != null) {
            sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static SharedPreferences get() {
        if (sContext == null) {
            throw new IllegalStateException("simplifii preferences used before init");
        }
        return sContext.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static void saveData(String key, String value) {
        get().edit().putString(key, value).apply();
    }

    public static String getData(String key, String defaultValue) {
        return get().getString(key, defaultValue);
    }

    public static String getCurrency() {
        return get().getString("currencyUnit", "");
    }
}
