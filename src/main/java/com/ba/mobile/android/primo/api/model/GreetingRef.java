/*
 * Public fields with no behaviour; both ids are primitives, so an unset id reads as 0.
 */
package com.ba.mobile.android.primo.api.model;

/**
 * A voicemail contact as the contacts query returns it: its id and the id of the greeting that
 * callers of this contact hear.
 */
public class GreetingRef {

    public long id;
    public long greetingId;
}
