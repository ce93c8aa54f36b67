/*
 * Adds no fields; the outcome of setting a profile image lives in ApiResponse.
 */
package com.ba.mobile.android.primo.api.account3;

public class SetProfileImageResponse extends ApiResponse {
    private static final String TAG = "bo";
}
