/*
 * Username check result that adds a username and a message, and lets callers test the inherited
 * error_codes for two specific codes.
 */
package com.ba.mobile.android.primo.api.account3;

public class VerifyUsernameResponse extends ApiResponse {

	private String username;
	private String message;

	public String getUsername() {
		return username;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {

		this.message = message;
	}

	public boolean hasAC0001() {

		// A null or empty error_codes means no match, and calling equals on the literal also
		// tolerates null entries.
		if (error_codes != null && !error_codes.isEmpty()) {
			for (String error_code: error_codes) {
				if ("AC0001".equals(error_code)) {
					return true;
				}
			}
		}


		return false;
	}

	public boolean hasAC0003() {

		if (error_codes != null && !error_codes.isEmpty()) {
			for (String error_code: error_codes) {
				if ("AC0003".equals(error_code)) {
					return true;
				}
			}
		}


		return false;
	}

	/**
	 * True if either code is present: with error_codes ["AC0003"], hasAC0001 is false and
	 * hasAC0003 is true, so this returns true.
	 */
	public boolean hasAC000() {
		return hasAC0001() || hasAC0003();
	}


}
