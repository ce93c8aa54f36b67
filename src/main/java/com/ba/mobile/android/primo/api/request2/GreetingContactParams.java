/*
 * Holds a greeting id and contact id pair, set once in the constructor; no accessors are exposed.
 */
package com.ba.mobile.android.primo.api.request2;

public class GreetingContactParams {
    private long greetingId;
    private long contactId;

    public GreetingContactParams(long greetingId, long contactId) {
        this.greetingId = greetingId;
        this.contactId = contactId;
    }
}
