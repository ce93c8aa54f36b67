/*
 * Callback for PPS calls: success delivers the parsed response object, and error delivers a
 * message string.
 */
package com.ba.mobile.android.primo.api.pps;

import com.ba.mobile.android.primo.api.pps.upload.PpsErrorResponse;

public interface PpsCallback {
    public void onSuccess(PpsErrorResponse response);
    public void onError(String error);
}
