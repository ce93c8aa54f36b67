/*
 * Availability flag with optional limit and warning messages.
 */
package com.ba.mobile.android.primo.api.account3;

public class AvailabilityResponse extends ApiResponse {

	/**
	 * It reads false when never set, since boolean fields default to false.
	 */
	private boolean available;
	private String limit_message;
	private String warning_message;
	
	public boolean isAvailable() {
		return available;
	}
	public String getLimit_message() {
		return limit_message;
	}
	public String getWarning_message() {
		return warning_message;
	}
	 	
}
