/*
 * Callback told whether a selected string was accepted or rejected.
 */
package com.ba.mobile.android.primo.callback;

public interface StringResultListener {
    void onAccept(String selectedString);
    void onReject(String selectedString);
}
