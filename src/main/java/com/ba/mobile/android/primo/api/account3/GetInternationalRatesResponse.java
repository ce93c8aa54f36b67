/*
 * Wraps the international rates as a list of AccessNumbers entries.
 */
package com.ba.mobile.android.primo.api.account3;

import com.ba.mobile.android.primo.api.account2.AccessNumbers;

import java.util.ArrayList;

public class GetInternationalRatesResponse extends ApiResponse{

    private static final String TAG = "x";
	
	private ArrayList<AccessNumbers>  international_rates;

	/**
	 * Returns the concrete ArrayList it holds, or null when none was supplied.
	 */
	public ArrayList<AccessNumbers> getInternational_rates() {
		return international_rates;
	}
	

		
}
