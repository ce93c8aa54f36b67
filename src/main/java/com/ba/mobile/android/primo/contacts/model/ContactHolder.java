/*
 * Pairs a Contact with a text label. The contact is fixed at construction and stays null after the
 * no-argument constructor, while the label can change at any time.
 */
package com.ba.mobile.android.primo.contacts.model;

/**
 * Holder for contact information
 */
public class ContactHolder {
    private Contact contact;
    private String label;

    public ContactHolder(Contact contact) {
        this.contact = contact;
    }

    public ContactHolder() {

    }

    public Contact getContact() {
        return contact;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
