/*
 * Extends ApiResponse with a single url value that only getUrl exposes.
 */
package com.ba.mobile.android.primo.api.account3;

public class ProfileImageResponse extends ApiResponse {
    private static final String TAG =  "ab";


    private String url;

    public String getUrl() {
        return url;
    }
}
