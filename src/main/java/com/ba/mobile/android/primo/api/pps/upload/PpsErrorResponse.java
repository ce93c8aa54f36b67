/*
 * Base response holding a code string, extended by the upload response types.
 */
package com.ba.mobile.android.primo.api.pps.upload;

public class PpsErrorResponse {
    private String code;

    public String getCode() {
        return code;
    }
}
