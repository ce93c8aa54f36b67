/*
 * Adds nothing to ApiResponse beyond a private log tag.
 */
package com.ba.mobile.android.primo.api.account3;

public class StatusResponse extends ApiResponse{

	private static final String TAG = "ad";
}
