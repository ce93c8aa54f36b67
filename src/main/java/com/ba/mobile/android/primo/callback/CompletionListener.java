/*
 * Callback with one no-argument hook that signals completion.
 */
package com.ba.mobile.android.primo.callback;

public interface CompletionListener {
    void onComplete();
}
