/*
 * Groups the calls of one party into one history entry. A constructor seeds the name, note,
 * timestamp, region and at most one of three counters. Later calls are counted through the
 * increment methods and kept as CallRecord items in the records list. The entry can be linked to a
 * Contact, and contactResolved is a separate flag that callers set themselves. The boolean
 * constructor builds an entry that reports itself through isAdSlot.
 */
package com.ba.mobile.android.primo.contacts.model;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;

/**
 * Application's call history
 */
public class CallHistory {
    private Uri photoUri;

    private String name;
    private int outgoingCount = 0;
    private int rejectedCount = 0;
    private int missedCount = 0;
    private String note;
    /**
     * Final and returned as is by getRecords, so callers add and remove records on this same list.
     * It starts empty for every constructor.
     */
    private final ArrayList<CallRecord> records = new ArrayList<>();
    private boolean pinned;
    private boolean checked;
    private Contact contact;
    private boolean contactResolved = false;
    /**
     * Stays 0 when the first constructor gets a null date.
     */
    private long timestamp;
    private String subject = null;
    private String country;
    private boolean adSlot = false;

    public CallHistory(Uri photoUri, String name, String note, int type, Date d, String countryCode) {
        this.photoUri = photoUri;
        this.name = name;
        this.note = note;
        this.country = countryCode;

        if (d != null) {
            timestamp = d.getTime();
        }

        // Only types 1, 4 and 0 count. Any other type leaves all three counters at 0, so an entry
        // built from one call may start with no counter set.
        switch (type) {
            case 1:
                this.incrementOutgoing();
                break;
            case 4:
                this.incrementMissed();
                break;
            case 0:
                this.incrementRejected();
                break;
            default:
                break;
        }
    }

    public CallHistory() {

    }

    /**
     * The contact must not be null, because it is dereferenced at once. The name stays null unless
     * the device contact has a user name.
     */
    public CallHistory(Contact c) {
        this.contact = c;
        if (c.getDeviceContact() != null && c.getDeviceContact().getUserName() != null) {
            this.name = c.getDeviceContact().getUserName();
        }
    }

    /**
     * There is no setter, so the ad-slot state is fixed at construction.
     */
    public CallHistory(boolean adSlot) {
        this.adSlot = adSlot;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The counters only ever go up; no method resets or decrements them.
     */
    public void incrementOutgoing() {
        outgoingCount++;
    }

    public void incrementMissed() {
        missedCount++;
    }

    public void incrementRejected() {
        rejectedCount++;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public ArrayList<CallRecord> getRecords() {
        return records;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public boolean isContactResolved() {
        return contactResolved;
    }

    public void setContactResolved(boolean contactResolved) {
        this.contactResolved = contactResolved;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public boolean isAdSlot() {
        return adSlot;
    }

}
