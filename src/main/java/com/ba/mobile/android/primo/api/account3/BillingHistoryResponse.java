/*
 * Wraps the billing history list returned by the server.
 */
package com.ba.mobile.android.primo.api.account3;

import com.ba.mobile.android.primo.api.account2.HistoryEntry;

import java.util.List;

public class BillingHistoryResponse extends ApiResponse{

    private static final String TAG = "r";
	
	private List<HistoryEntry> billing_history;

	/**
	 * Returns the stored list itself, which is null if none was supplied.
	 */
	public List<HistoryEntry> getBillingHistory() {
		return billing_history;
	}
	
	
}
