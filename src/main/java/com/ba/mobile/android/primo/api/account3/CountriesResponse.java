/*
 * Holds a list of countries; getCountries returns the stored list itself, which stays null if
 * never assigned.
 */
package com.ba.mobile.android.primo.api.account3;

import com.ba.mobile.android.primo.api.account2.Country;

import java.util.ArrayList;

public class CountriesResponse extends ApiResponse {

    private ArrayList<Country> countries;
    private static final String TAG = "aj";
    
    public CountriesResponse()
    {
    	
    }

	public ArrayList<Country> getCountries() {
		return countries;
	}
}
