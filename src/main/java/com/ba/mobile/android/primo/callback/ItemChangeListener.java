/*
 * Callback reporting an item added, updated or removed, by string ID.
 */
package com.ba.mobile.android.primo.callback;

public interface ItemChangeListener {
    void onAdd(String id);
    void onUpdate(String id);
    void onRemove(String id);
}
