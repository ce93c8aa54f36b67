/*
 * Callback that receives two selected string values together.
 */
package com.ba.mobile.android.primo.callback;

public interface PairSelectionListener {
    void onPairSelected(String valueA, String valueB);
}
