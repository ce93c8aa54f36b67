/*
 * Stores account credentials and registration values behind plain getters and setters. The fields
 * are protected, so subclasses and same-package code can also reach them directly.
 */
package com.ba.mobile.android.primo.api.account2;

public class AccountProfile {

    protected String msisdn;
    protected String customerID;
    protected String password;
    /**
     * Starts as an empty UserAccount, so getUser returns an object until setUser replaces it;
     * setUser(null) would make getUser return null.
     */
    protected UserAccount user = new UserAccount();
    protected String registration_id;

    public String getMsisdn() {
        return msisdn;
    }

    public String getCustomerID() {
        return customerID;
    }

    public void setCustomerID(String customerID) {
        this.customerID = customerID;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public UserAccount getUser() {
        return user;
    }

    public void setUser(UserAccount user) {
        this.user = user;
    }

    public String getRegistration_id() {
        return registration_id;
    }

    public void setRegistration_id(String registration_id) {
        this.registration_id = registration_id;
    }

}
