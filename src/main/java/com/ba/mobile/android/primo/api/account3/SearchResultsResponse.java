/*
 * Holds a list of identified contacts as search results beside ApiResponse's status fields.
 */
package com.ba.mobile.android.primo.api.account3;

import com.ba.mobile.android.primo.api.account2.IdentifiedContact;

import java.util.List;

public class SearchResultsResponse extends ApiResponse {

    private List<IdentifiedContact> results;


	/**
	 * Borrows DefaultResponse's simple name as this class's log tag.
	 */
	private static final String TAG = DefaultResponse.class	
            .getSimpleName();
	
	public SearchResultsResponse(){
		
	}


	public List<IdentifiedContact> getResults() {
		return results;
	}
}
