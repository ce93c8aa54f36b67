/*
 * Pairs a PlaceItem with a Float score and orders items by ascending score, so sorting puts the
 * lowest score first.
 */
package com.ba.mobile.android.primo.api.geo;

import com.ba.mobile.android.primo.contacts.model.PlaceItem;

public class ScoredItem implements Comparable {

    private Float score;
    private PlaceItem item;
    @Override
    public int compareTo(Object another) {
        return compareScore((ScoredItem) another);
    }

    public ScoredItem(Float score, PlaceItem item) {
        this.score = score;
        this.item = item;
    }

    public PlaceItem getItem() {
        return item;
    }

    /**
     * Both scores must be non-null because the comparisons unbox them; a NaN score compares equal
     * to anything.
     */
    public int compareScore(ScoredItem another) {
        if (this.score > another.score) {
            return 1;
        } else if (this.score < another.score) {
            return -1;
        } else
            return 0;

    }
}
