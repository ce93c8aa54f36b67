/*
 * Response for a push token call, with nothing beyond the ApiResponse base.
 */
package com.ba.mobile.android.primo.api.account3;

public class PushTokenResponse extends ApiResponse {

    private static final String TAG = "bp";
}
