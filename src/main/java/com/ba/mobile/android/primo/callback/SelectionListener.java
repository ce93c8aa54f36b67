/*
 * Callback that receives the string ID of a selected item.
 */
package com.ba.mobile.android.primo.callback;

public interface SelectionListener {

    void onSelect(String id);
}
