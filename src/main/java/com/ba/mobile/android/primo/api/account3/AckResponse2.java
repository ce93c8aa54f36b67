/*
 * Adds no members beyond a private log tag and inherits everything from ApiResponse2.
 */
package com.ba.mobile.android.primo.api.account3;

public class AckResponse2 extends ApiResponse2 {

	private static final String TAG = "az";
}
