/*
 * Callback with one no-argument hook that signals a dismissal.
 */
package com.ba.mobile.android.primo.callback;

public interface DismissListener {
    void onDismiss();
}
