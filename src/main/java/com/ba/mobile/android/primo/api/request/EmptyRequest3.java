/*
 * Parameterless request that only hands its tag to the ApiRequest constructor.
 */
package com.ba.mobile.android.primo.api.request;

public class EmptyRequest3 extends ApiRequest {
    private static final String TAG = "q";
    public EmptyRequest3() {super(TAG);}
}
