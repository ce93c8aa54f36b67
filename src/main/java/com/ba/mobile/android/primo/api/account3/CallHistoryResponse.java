/*
 * Wraps the list of call records; getCall_history returns null when no history was supplied.
 */
package com.ba.mobile.android.primo.api.account3;

import com.ba.mobile.android.primo.api.account2.CallRecord;

import java.util.List;

public class CallHistoryResponse extends ApiResponse{
    private static final String TAG = "s";
	private List<CallRecord> call_history;

	public List<CallRecord> getCall_history() {
		return call_history;
	}
	
}
