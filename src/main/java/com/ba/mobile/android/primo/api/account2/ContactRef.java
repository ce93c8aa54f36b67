/*
 * Pairs a login name with an id. Both are set once by the constructor and exposed only through
 * getters.
 */
package com.ba.mobile.android.primo.api.account2;

public class ContactRef {

    private String contact_login_name;
    private String contact_id;

    public ContactRef(String contact_login_name, String contact_id) {
        this.contact_login_name = contact_login_name;
        this.contact_id = contact_id;
    }

    public String getContact_login_name() {
        return contact_login_name;
    }

    public String getContact_id() {
        return contact_id;
    }

}
