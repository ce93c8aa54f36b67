/*
 * Contact is a ContactExtra subclass built from a Profile or an IdentifiedContact by copying their
 * fields into the inherited setters. It also keeps a few values of its own: device id, contact id,
 * presence, last-seen time and display name. User name and country code are stored in the
 * inherited Cn and Co values, so getUserName/setUserName and getCountryCode/setCountryCode read
 * and write those. The derived getters pick the first usable number from M1, M2 and M3, build a
 * search string, list the non-empty numbers and compose a location label from Lr, Rc and Cr.
 */
package com.ba.mobile.android.primo.contacts;

import android.content.Context;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.api.account2.IdentifiedContact;
import com.ba.mobile.android.primo.api.account2.Profile;
import com.ba.mobile.android.primo.api.push.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;

public class Contact extends ContactExtra {

    /**
     * Read and written only through getExtraId and setExtraId; neither constructor sets it.
     */
    private String extraId;
    private String contactId;
    private String deviceId;
    //presence attributes
    private Presence presence = new Presence(Presence.Type.unavailable);
    /**
     * Starts at 0 and changes only through setLastSeen. Presence starts as an unavailable Smack
     * Presence, so a new Contact reads as offline until setPresence replaces it.
     */
    private long lastSeen = 0;

    private long rowId;

    private String phoneAbId;
    private String displayName;
    private long primoTime;
    private long chatDeletedTime;

    public Contact() {

        super();
    }

    /**
     * Uses the profile's Un as the user name when it is non-empty, otherwise its Cn. Co takes the
     * profile's Co, or a UUID from DeviceInfo.generateDeviceUuid when that is null or empty. The
     * profile's Hc is stored through setRc, and its base64 profile image through setLabel.
     */
    public Contact(Profile profile) {

        super(profile.getMs(), null, null, profile.getFn(), profile.getLn());

        if (profile.getUn() != null && !profile.getUn().isEmpty()) {
            setCn(profile.getUn());
            setUserName(profile.getUn());
        }
        else {
            setCn(profile.getCn());
            setUserName(profile.getCn());
        }

        if (profile.getCo() != null && !profile.getCo().isEmpty()) {
            setCo(profile.getCo());
        }
        else {
            setCo(DeviceInfo.generateDeviceUuid(PrimoApplication.getInstance().getApplicationContext()));
        }

        setFa(profile.getFa());
        setCr(profile.getCr());
        setEm(profile.getEm());
        setDb(profile.getDb());
        setRc(profile.getHc());
        setCh(profile.getCh());
        setRa(profile.getRa());
        setRo(profile.getRo());
        setLr(profile.getLr());
        setLg(profile.getLg());
        setLt(profile.getLt());
        setLo(profile.getLo());
        setIx(profile.getIx());
        setDeviceId(profile.getDid());
        setIs(profile.getIs());
        setIl(profile.getIl());
        setLabel(profile.getProfile_image_base64());
    }

    /**
     * Unlike the Profile constructor, this one always sets Co to a generated device UUID, and Ms
     * goes to M1 rather than into the super call. This is the only place contactId is assigned, so
     * contacts built any other way return null from getContactId.
     */
    public Contact(IdentifiedContact identifiedContact, Context context) {
        super(identifiedContact.getFn(), identifiedContact.getMn(), identifiedContact.getLn(), "0");

        setM1(identifiedContact.getMs());
        setCr(identifiedContact.getCr());
        setCn(identifiedContact.getUn());
        setHc(identifiedContact.getHc());
        setCh(identifiedContact.getCh());
        setRa(identifiedContact.getRa());
        setRo(identifiedContact.getRo());
        setLr(identifiedContact.getLr());
        setLg(identifiedContact.getLg());
        setLt(identifiedContact.getLt());
        setLo(identifiedContact.getLo());
        setIx(identifiedContact.getIx());
        setEm(identifiedContact.getEm());
        setIs(identifiedContact.getIs());
        setIl(identifiedContact.getIl());
        setUserName(identifiedContact.getUn());
        setLabel(identifiedContact.getProfile_image_base64());
        setCo(DeviceInfo.generateDeviceUuid(context));
        deviceId = identifiedContact.getDid();
        contactId = identifiedContact.getId();
    }

    public String getUserName() {

        return getCn();
    }

    public void setUserName(String userName) {

        setCn(userName);
    }

    public void setCountryCode(String countryCode) {

        setCo(countryCode);
    }

    public String getCountryCode() {

        return getCo();
    }

    public void setRowId(long rowId) {

        this.rowId = rowId;
    }

    public String getDeviceId() {

        return deviceId;
    }

    public void setDeviceId(String deviceId) {

        this.deviceId = deviceId;
    }

    public String getContactId() {

        return contactId;
    }

    /**
     * Co of the address-book entry this user is linked to.
     */
    public String getPhoneAbId() {

        return phoneAbId;
    }

    public void setPhoneAbId(String phoneAbId) {

        this.phoneAbId = phoneAbId;
    }

    /**
     * The stored display name, otherwise the full name, otherwise the user name.
     */
    public String getDisplayName() {

        if (displayName != null) {
            return displayName;
        }
        // Only null falls through: an empty stored name, or an empty full name, is returned as is
        // rather than replaced by the user name.
        return getContactFullName() != null ? getContactFullName() : getUserName();
    }

    public void setDisplayName(String displayName) {

        this.displayName = displayName;
    }

    public void setPrimoTime(long primoTime) {

        this.primoTime = primoTime;
    }

    public void setChatDeletedTime(long chatDeletedTime) {

        this.chatDeletedTime = chatDeletedTime;
    }

    public String getExtraId() {

        return extraId;
    }

    public void setExtraId(String extraId) {

        this.extraId = extraId;
    }

    /**
     * Returns the first of M1, M2, M3 that is non-null and non-empty, or null if none is. For
     * example, M1 empty and M2 "5550100" yields "5550100" even when M3 is also set.
     */
    public String getPrimaryNumber() {

        String primaryNumber = null;

        if (getM1() != null && !getM1().isEmpty()) {

            primaryNumber = getM1();
        }
        if ((primaryNumber == null) && getM2() != null && !getM2().isEmpty()) {

            primaryNumber = getM2();
        }
        if ((primaryNumber == null) && getM3() != null && !getM3().isEmpty()) {

            primaryNumber = getM3();
        }

        return primaryNumber;
    }

    public String getSearchText() {

        String searchText = "";

        String name = getContactFullName();

        if (name == null) {

            name = "";
        }

        // Parts are joined with no separator, so full name "Ann Lee", user name "ann" and M1 "123"
        // give "Ann Leeann123"; a null full name contributes nothing.
        searchText += name;

        searchText += getUserName();

        if (getM1() != null) {

            searchText += getM1();
        }
        if (getM2() != null) {

            searchText += getM2();
        }
        if (getM3() != null) {

            searchText += getM3();
        }

        return searchText;
    }

    public List<String> getNumbers() {

        // A new list is built on each call with the non-empty numbers in M1, M2, M3 order; it is
        // empty, not null, when no number is set.
        List<String> numbers = new ArrayList<String>();

        if (getM1() != null && !getM1().isEmpty()) {

            numbers.add(getM1());
        }
        if (getM2() != null && !getM2().isEmpty()) {

            numbers.add(getM2());
        }
        if (getM3() != null && !getM3().isEmpty()) {

            numbers.add(getM3());
        }

        return numbers;

    }

    public Presence getPresence() {

        return presence;
    }

    public void setPresence(Presence presence) {

        this.presence = presence;
    }

    public long getLastSeen() {

        return lastSeen;
    }

    public void setLastSeen(long lastSeen) {

        this.lastSeen = lastSeen;
    }

    public String getLocationLabel() {

        String locationLabel = "";

        // Prefer the last reported location over the registered city and country.
        if (getLr() != null && !getLr().isEmpty()) {

            locationLabel = getLr();
        } else {
            //RegisterCity
            if (getRc() != null && !getRc().trim().equalsIgnoreCase("")) {
                // The blank check trims, but the untrimmed value is what gets appended.
                locationLabel += getRc();
            }
            //registerCountry
            if (getCr() != null && !getCr().trim().equalsIgnoreCase("")) {
                // The separator is added only when Rc already contributed text: Rc "Paris" and Cr
                // "France" give "Paris, France", Cr alone gives "France", and neither gives an
                // empty string.
                if (locationLabel.length() > 0) {
                    locationLabel += ", " + getCr();
                } else {
                    locationLabel += getCr();
                }
            }
        }

        return locationLabel;
    }
}
