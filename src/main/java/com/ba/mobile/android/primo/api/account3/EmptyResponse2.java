/*
 * Declares no members beyond a log tag and builds entirely on ApiResponse2.
 */
package com.ba.mobile.android.primo.api.account3;

public class EmptyResponse2 extends ApiResponse2 {

    private static final String TAG = "b";
}
