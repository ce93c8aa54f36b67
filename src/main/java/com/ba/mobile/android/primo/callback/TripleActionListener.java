/*
 * Callback with three no-argument hooks: start, stop and cancel.
 */
package com.ba.mobile.android.primo.callback;

public interface TripleActionListener {
    void onStart();
    void onStop();
    void onCancel();
}
