/*
 * Holds a list of AccessNumbers that starts as null; with only a private constructor and no
 * methods, nothing outside can create an instance or reach the list.
 */
package com.ba.mobile.android.primo.account;

import com.ba.mobile.android.primo.api.account2.AccessNumbers;

import java.util.ArrayList;

public class PendingItems {

	@SuppressWarnings("UnusedDeclaration")
    private static final String TAG = PendingItems.class.getSimpleName();
	@SuppressWarnings("FieldCanBeLocal")
    private ArrayList<AccessNumbers> items = null;

	private PendingItems() {
        super();
    }

}
