/*
 * Holds the contacts as GreetingRef items; getContacts returns the field itself, which is null if
 * it was never set.
 */
package com.ba.mobile.android.primo.api.response;

import com.ba.mobile.android.primo.api.model.GreetingRef;

import java.util.List;

public class ContactListResponse {

    private List<GreetingRef> contacts;

    public List<GreetingRef> getContacts() {
        return contacts;
    }
}
