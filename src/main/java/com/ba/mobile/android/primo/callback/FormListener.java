/*
 * Callback for form events: submit, reset, and text change or input.
 */
package com.ba.mobile.android.primo.callback;

public interface FormListener {
    void onSubmit();
    void onChange(String text);
    void onInput(String text);
    void onReset();
}
