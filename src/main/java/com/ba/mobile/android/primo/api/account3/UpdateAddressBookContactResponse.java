/*
 * Single-contact update result that carries only the inherited ApiResponse data.
 */
package com.ba.mobile.android.primo.api.account3;

public class UpdateAddressBookContactResponse extends ApiResponse {

    private static final String TAG = "bq";

    public UpdateAddressBookContactResponse() {
    }
}
