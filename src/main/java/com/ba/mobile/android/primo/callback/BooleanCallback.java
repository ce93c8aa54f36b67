/*
 * Callback that receives a single boolean result.
 */
package com.ba.mobile.android.primo.callback;

public interface BooleanCallback {
    void onResult(boolean result);
}
