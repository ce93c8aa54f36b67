/*
 * Caches the supported countries as a lazily created singleton, fetched once through
 * AccountManager2's getSupportedLocalities if a network connection exists when the instance is
 * built. A successful response fills two two-way lookup maps and a sorted list of country names,
 * then sets the loaded flag. Every listener registered by then is told the outcome and then
 * dropped. getCountryNames adds or removes a leading "choose country" prompt in place on the
 * shared list. reset clears the data and drops the instance, so the next getInstance starts a new
 * fetch.
 */
package com.ba.mobile.android.primo.account;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.account2.Country;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.account3.CountriesResponse;
import com.ba.mobile.android.primo.callback.PauseResumeListener;
import com.ba.mobile.android.primo.util2.NetworkUtils;
import com.primo.mobile.android.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class CountryCache {
    private static CountryCache instance;
    /**
     * Static, so it is not tied to one instance; clearCaches sets it back to false only when an
     * instance exists.
     */
    private static boolean countriesLoaded;
    private final ArrayList<String> countryNames = new ArrayList<>();
    /**
     * True while index 0 of countryNames holds the prompt text; it stops the prompt from being
     * added twice and from being sorted with the names.
     */
    private boolean defaultChoiceAdded;
    /**
     * One map holds both directions: each name maps to its code and each code back to its name. A
     * country "France" with code "FR" gives France→FR and FR→France, which is why getCodeForName
     * and getNameForCode read the same map.
     */
    private final HashMap<String, String> countryCodes = new HashMap<>();
    /**
     * Two-way map keyed by country code and call code, for example FR→33 and 33→FR; country names
     * are never keys here.
     */
    private final HashMap<String, String> callCodes = new HashMap<>();
    private final ArrayList<PauseResumeListener> listeners = new ArrayList<>();

    private CountryCache() {
        // The fetch starts in the constructor; with no network nothing is requested and isLoaded
        // stays false until reset makes a new instance.
        loadCountries();
    }

    public static synchronized CountryCache getInstance() {
        if (instance == null) {
            instance = new CountryCache();
        }
        return instance;
    }

    public static void reset() {
        try {
            clearCaches();
        } finally {
            instance = null;
        }
    }

    private static void clearCaches() {
        if (instance != null) {
            if (instance.countryNames != null) {
                instance.countryNames.clear();
            }
            if (instance.callCodes != null) {
                instance.callCodes.clear();
            }
            if (instance.countryCodes != null) {
                instance.countryCodes.clear();
            }
            countriesLoaded = false;
        }
    }

    public boolean isLoaded() {
        return countriesLoaded;
    }

    public void addListener(PauseResumeListener listener) {
        this.listeners.add(listener);
    }

    public String getCodeForName(String name) {
        return this.countryCodes.get(name);
    }

    public String getNameForCode(String code) {
        return this.countryCodes.get(code);
    }

    /**
     * Returns the live shared list, not a copy. With names [A, B], true gives [prompt, A, B]; a
     * later false removes index 0 only if it equals the prompt text ignoring case, then clears the
     * flag either way.
     */
    public ArrayList<String> getCountryNames(boolean insertDefaultSelectText) {
        if (insertDefaultSelectText) {
            if (!this.defaultChoiceAdded) {
                this.countryNames.add(0, PrimoApplication.getInstance().getResources().getString(R.string.util_txt_country_choose));
                this.defaultChoiceAdded = true;
            }
        } else {
            if (this.defaultChoiceAdded) {
                if (PrimoApplication.getInstance().getResources().getString(R.string.util_txt_country_choose).equalsIgnoreCase(this.countryNames.get(0)))
                    this.countryNames.remove(0);
                this.defaultChoiceAdded = false;
            }
        }

        return this.countryNames;
    }

    public String getCallCodeForCountry(String name) {
        return this.callCodes.get(name);
    }

    public String getCountryForCallCode(String code) {
        return this.callCodes.get(code);
    }

    private void loadCountries() {
        if (NetworkUtils.isNetworkConnected()) {
            ApiCallback callback = new ApiCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    CountriesResponse countriesResponse = (CountriesResponse) response;
                    // Populates before setting the flag and notifying, so listeners find the data
                    // already filled.
                    CountryCache.this.populateCountries(countriesResponse.getCountries());
                    CountryCache.countriesLoaded = true;
                    CountryCache.this.notifyListeners(true);
                }

                @Override
                public void onError(int code, String message) {
                    CountryCache.countriesLoaded = false;
                    CountryCache.this.notifyListeners(false);
                }
            };
            com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().getSupportedLocalities(callback);
        }
    }

    /**
     * Success calls onPause and failure calls onResume; the list is then cleared, so each
     * registration is notified at most once.
     */
    private void notifyListeners(boolean success) {
        if (listeners != null) {
            synchronized (listeners) {
                for (PauseResumeListener listener : listeners) {
                    if (success) {
                        listener.onPause();
                    } else {
                        listener.onResume();
                    }
                }
                listeners.clear();
            }
        }
    }

    /**
     * A repeated name or code overwrites the earlier map entry. A country without call data gets
     * no callCodes entries but still gets its name listed.
     */
    private void populateCountries(ArrayList<Country> countries) {
        if (countries != null) {
            for (Country country : countries) {
                this.countryCodes.put(country.getName(), country.getCode());
                this.countryCodes.put(country.getCode(), country.getName());
                if (country.getCall() != null) {
                    this.callCodes.put(country.getCode(), country.getCall().getCode());
                    this.callCodes.put(country.getCall().getCode(), country.getCode());
                }

                this.countryNames.add(country.getName());
            }
            // When the prompt is present, only the sublist after index 0 is sorted, so the prompt
            // stays first.
            Collections.sort(this.defaultChoiceAdded ? this.countryNames.subList(1, this.countryNames.size()) : this.countryNames);
        }
    }
}
