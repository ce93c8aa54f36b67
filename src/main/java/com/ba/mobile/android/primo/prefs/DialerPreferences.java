/*
 * Keeps per-user dialing settings in a SharedPreferences file named after the current user name
 * followed by "dialerSettings". A lazily created singleton holds only the application context.
 * Every accessor resolves the file again through prefs(), so a change of user takes effect on the
 * next call. Lists are stored as one JSON array string and read back in the same order. Single
 * values are plain strings.
 */
package com.ba.mobile.android.primo.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.ba.mobile.android.primo.PrimoApplication;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's dialing settings: the direct-dial access numbers and the one in use, the
 * calling priority list, the fingerprint of the network the dialing rules were fetched for, and
 * the SIP alias and password. Lists keep their order.
 */
public class DialerPreferences {

    private static DialerPreferences instance;

    private final Context context;

    /**
     * Holds the application context rather than an activity, because the singleton lives as long
     * as the process.
     */
    private DialerPreferences() {
        context = PrimoApplication.getInstance().getApplicationContext();
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized DialerPreferences getInstance() {
        if (instance == null) {
            instance = new DialerPreferences();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        // Looked up on every call and never cached, so reads and writes always go to the file of
        // the user name current at that moment.
        return context.getSharedPreferences(UserPreferences.getInstance().getCurrentUserName() + "dialerSettings", Context.MODE_PRIVATE);
    }

    /**
     * A null list removes the key, so getList then returns null rather than an empty list. An
     * empty list is stored as "[]" and reads back empty. apply() writes to disk asynchronously.
     */
    private void putList(String key, List<String> values) {
        if (values == null) {
            prefs().edit().remove(key).apply();
        } else {
            prefs().edit().putString(key, new JSONArray(values).toString()).apply();
        }
    }

    /** The stored list, or null when none is stored. */
    private List<String> getList(String key) {
        String json = prefs().getString(key, null);
        if (json == null) {
            return null;
        }
        List<String> values = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                values.add(array.getString(i));
            }
        } catch (JSONException e) {
            // Any JSONException, while parsing or while reading an element, makes the whole list
            // read as absent, so a caller never gets a partial list.
            return null;
        }
        return values;
    }

    public List<String> getDirectDialAccessList() {
        return getList("directDialAccessList");
    }

    public void setDirectDialAccessList(List<String> accessNumbers) {
        putList("directDialAccessList", accessNumbers);
    }

    public void clearDirectDialAccessList() {
        putList("directDialAccessList", null);
    }

    public List<String> getDialPriorityList() {
        return getList("dialPriorityList");
    }

    public void setDialPriorityList(List<String> priorities) {
        putList("dialPriorityList", priorities);
    }

    public void clearDialPriorityList() {
        putList("dialPriorityList", null);
    }

    /**
     * Returns an empty string, not null, when no access number has been stored.
     */
    public String getDirectDialAccessNumber() {
        return prefs().getString("directDialAccessNumber", "");
    }

    public void setDirectDialAccessNumber(String accessNumber) {
        prefs().edit().putString("directDialAccessNumber", accessNumber).apply();
    }

    /**
     * Empty until the first set, so comparing it with a real rules key always finds a difference.
     */
    public String getLastDialingRules() {
        return prefs().getString("lastDialingRules", "");
    }

    public void setLastDialingRules(String rulesKey) {
        prefs().edit().putString("lastDialingRules", rulesKey).apply();
    }

    public void setSipAlias(String alias) {
        prefs().edit().putString("sipAlias", alias).apply();
    }

    public void setSipPassword(String password) {
        prefs().edit().putString("sipPassword", password).apply();
    }
}
