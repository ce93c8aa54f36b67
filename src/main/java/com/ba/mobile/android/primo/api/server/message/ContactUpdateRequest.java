/*
 * Parsed data holder: callers read getH() to decide how to treat getB(), and the setters let a
 * message be built by hand as well.
 */
package com.ba.mobile.android.primo.api.server.message;

/**
 * The data of a ServerMessage: h is the header that names the kind of message ("login_contacts",
 * "inapp_purchase", "voip", "voice_mail" or a share line), b its body.
 */
public class ContactUpdateRequest {

    private String h;
    private ContactUpdateBody b;

    public String getH() {
        return h;
    }

    public void setH(String h) {
        this.h = h;
    }

    public ContactUpdateBody getB() {
        return b;
    }

    public void setB(ContactUpdateBody b) {
        this.b = b;
    }
}
