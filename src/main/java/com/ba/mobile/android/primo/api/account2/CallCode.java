/*
 * Wraps a single code string behind a getter; no member assigns it.
 */
package com.ba.mobile.android.primo.api.account2;

public class CallCode {

    private String code;
    public String getCode() {
        return code;
    }

}
