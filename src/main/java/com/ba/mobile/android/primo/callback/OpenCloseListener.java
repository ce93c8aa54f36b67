/*
 * Callback with paired no-argument hooks for opening and closing.
 */
package com.ba.mobile.android.primo.callback;

public interface OpenCloseListener {
    void onOpen();
    void onClose();
}
