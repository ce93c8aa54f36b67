/*
 * Callback with paired no-argument hooks for showing and hiding.
 */
package com.ba.mobile.android.primo.callback;

public interface VisibilityListener {
    void onShow();
    void onHide();
}
