/*
 * Extends Contact2 with an _id value and chooses between the inherited is and il fields.
 */
package com.ba.mobile.android.primo.api.account2;

public class IdentifiedContact extends Contact2 {

    private String _id;

    public String getId() {
        return _id;
    }

    /**
     * Returns is if it is non-null and non-empty, else il under the same test, else null.
     */
    public String getSmallUrlOrLarge() {

        if (is != null && !is.isEmpty()) {
            return is;
        } else if (il != null && !il.isEmpty()) {
            return il;
        }

        return null;
    }
}
