/*
 * Builds a map from every two-letter ISO country code known to the JVM to that country's name in
 * the default locale, then answers whether a given code is in it. A single instance is created
 * lazily by getInstance, and its constructor fills the map before any lookup can run.
 */
package com.ba.mobile.android.primo.util2;

import java.util.HashMap;
import java.util.Locale;

// Maps ISO country codes to their display names
public class CountryRegistry {

    HashMap<String, String> countryNames = null;
    private static CountryRegistry instance;

    private CountryRegistry() {
        loadCountryNames();

    }

    public static CountryRegistry getInstance() {
        if (instance == null) {
            instance = new CountryRegistry();
        }

        return instance;
    }

    private void loadCountryNames() {
        countryNames = new HashMap<String, String>();
        String[] locales = Locale.getISOCountries();
        for (String countryCode : locales) {
            Locale obj = new Locale("", countryCode);
            String countryName = obj.getDisplayCountry();
            countryNames.put(countryCode, countryName);
        }
    }

    /**
     * The lookup is exact and case-sensitive against the upper-case ISO codes, so "GB" is valid
     * and "gb" is not. A null code finds no entry and yields false.
     */
    public boolean isValidCountryCode(String countryCode) {
        if (countryNames == null) {
            loadCountryNames();
        }

        String countryName = countryNames.get(countryCode);
        return (countryName != null);
    }

}
