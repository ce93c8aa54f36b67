/*
 * Reports an API call's outcome: a parsed ApiResponse, or a status code and message.
 */
package com.ba.mobile.android.primo.api.account;

import com.ba.mobile.android.primo.api.account3.ApiResponse;

public interface ApiCallback {

    void onSuccess(ApiResponse response);

    void onError(int statusCode, String message);

}
