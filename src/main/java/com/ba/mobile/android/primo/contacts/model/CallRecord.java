/*
 * Holds the details of one call (type, date, duration, number, direction, contact name, location
 * and carrier) as plain fields, with no checks and no derived values.
 */
package com.ba.mobile.android.primo.contacts.model;

import java.util.Date;

/**
 * Details of a single call
 */
public class CallRecord {

    private Date date;
    private int type;
    private String contactName;
    private long duration;
    private boolean incoming;
    private String location;
    private String number;
    private String carrier;

    /**
     * Leaves every field at its default: null date and strings, type 0, duration 0 and incoming
     * false. The setters fill them in later.
     */
    public CallRecord() {

    }

    /**
     * Copies each argument as given. The Date is stored by reference, so later changes to the
     * caller's Date object show up in getDate.
     */
    public CallRecord(int type, Date date, long dur, String number, boolean incoming, String name, String location, String carrier) {
        super();

        this.type = type;
        this.date = date;
        this.duration = dur;
        this.number = number;
        this.incoming = incoming;
        this.contactName = name;
        this.location = location;
        this.carrier = carrier;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Returns the type code exactly as stored; this class attaches no meaning to it.
     */
    public int getType() {
        return type;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public Date getDate() {
        return date;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public String getLocation() {
        return location;
    }

    public String getCarrier() {
        return carrier;
    }
}
