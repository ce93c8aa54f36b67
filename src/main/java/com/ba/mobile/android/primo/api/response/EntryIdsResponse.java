/*
 * Holds a list of Integer entry ids and returns it unchanged.
 */
package com.ba.mobile.android.primo.api.response;

import java.util.List;

public class EntryIdsResponse {

    private List<Integer> entryIds;

    public List<Integer> getEntryIds() {
        return entryIds;
    }
}
