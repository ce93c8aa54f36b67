/*
 * Wraps a map of custom string fields and reads its greetingId entry, returning null when the map
 * or the entry is absent.
 */
package com.ba.mobile.android.primo.api.response;

import java.util.Map;

public class ContactCustomFields {

    private Map<String, String> custom;

    public ContactCustomFields() {}

    public String getGreetingId() {
        if (custom != null)
            return custom.get("greetingId");
        return null;
    }

}
