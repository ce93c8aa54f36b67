/*
 * Callback reporting either a boolean outcome or an error message.
 */
package com.ba.mobile.android.primo.callback;

public interface SuccessErrorCallback {
    void onSuccess(boolean success);
    void onError(String error);
}
