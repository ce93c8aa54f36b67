/*
 * Callback with two no-argument hooks: a primary and a secondary action.
 */
package com.ba.mobile.android.primo.callback;

public interface ActionPairListener {
    void onPrimary();
    void onSecondary();
}
