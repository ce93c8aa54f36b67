/*
 * Models an address-book contact whose values sit in short-named fields. Each field has a getter
 * and a setter whose parameter name shows what the value is taken as. Three constructors fill
 * different subsets and leave the rest null, or 0 for in. getContactFullName, getResidenceString,
 * getHomeString and getSmallUrlOrLarge combine several fields into display strings. Each of the
 * four returns null when every field it reads is null, so callers must handle null.
 */
package com.ba.mobile.android.primo.api.account2;

import java.util.List;

public class Contact {

    /**
     * m1 to m3 are protected, unlike the other fields, so subclasses and same-package code can
     * read them without the getters.
     */
    protected String m1;
    protected String m2;
    protected String m3;
    private String em;

    private String fn;
    private String mn;
    private String ln;
    private String db;

    private String rc;
    private String cr;
    private String sr;
    private String zi;
    private String fa;

    /**
     * The list passed to the constructor or to setSocial is stored as given, so later changes to
     * that list show up here.
     */
    private List<SortOptions> social;

    private String co;
    private String cn;
    private String hc;
    private String ch;
    private String lo;
    private String lg;
    private String lt;
    private String lr;
    private String ro;
    private String ra;
    private String ix;
    /**
     * The only primitive field, so it reads 0 rather than null when it was never set.
     */
    private int in;
    private String il; //remote url
    private String is; //remote url

    /**
     * Assigns every field except cn, hc, ch, lo, lg, lt, lr, ro, ra, in, il and is, which stay
     * null, or 0 for in, until their setters are called.
     */
    public Contact(String phoneNumber1, String phoneNumber2, String phoneNumber3, String email,
                   String firstName, String middleName, String lastName, String dateOfBirth, String residenceCity,
                   String residenceCountry, String residenceState, String residenceZip, String nickName,
                   List<SortOptions> social, String company, String identifier) {
        this.m1 = phoneNumber1;
        this.m2 = phoneNumber2;
        this.m3 = phoneNumber3;
        this.em = email;
        this.fn = firstName;
        this.mn = middleName;
        this.ln = lastName;
        this.db = dateOfBirth;
        this.rc = residenceCity;
        this.cr = residenceCountry;
        this.sr = residenceState;
        this.zi = residenceZip;
        this.fa = nickName;
        this.social = social;
        this.co = company;
        this.ix = identifier;
    }

    /**
     * Sets only the four name fields fn, mn, ln and fa; no phone number or email is stored.
     */
    public Contact(String firstName, String middleName, String lastName, String nickName) {
        this.fn = firstName;
        this.mn = middleName;
        this.ln = lastName;
        this.fa = nickName;
    }

    /**
     * Sets the three m fields plus fn and ln and leaves mn null, so getContactFullName joins only
     * fn and ln.
     */
    public Contact(String phoneNumber1, String phoneNumber2, String phoneNumber3, String firstName,
                   String lastName) {
        this.m1 = phoneNumber1;
        this.m2 = phoneNumber2;
        this.m3 = phoneNumber3;
        this.fn = firstName;
        this.ln = lastName;
    }

    /**
     * Leaves every field at its default so values can be applied afterwards through the setters or
     * by reflective filling.
     */
    public Contact() {
    }

    public String getM1() {
        return m1;
    }

    public void setM1(String phoneNumber1) {
        this.m1 = phoneNumber1;
    }

    public String getM2() {
        return m2;
    }

    public void setM2(String phoneNumber2) {
        this.m2 = phoneNumber2;
    }

    public String getM3() {
        return m3;
    }

    public void setM3(String phoneNumber3) {
        this.m3 = phoneNumber3;
    }

    public String getEm() {
        return em;
    }

    public void setEm(String email) {
        this.em = email;
    }

    public String getFn() {
        return fn;
    }

    public void setFn(String firstName) {
        this.fn = firstName;
    }

    public String getMn() {
        return mn;
    }

    public void setMn(String middleName) {
        this.mn = middleName;
    }

    public String getLn() {
        return ln;
    }

    public void setLn(String lastName) {
        this.ln = lastName;
    }

    public String getDb() {
        return db;
    }

    public void setDb(String dateOfBirth) {
        this.db = dateOfBirth;
    }

    public String getRc() {
        return rc;
    }

    public void setRc(String residenceCity) {
        this.rc = residenceCity;
    }

    public String getCr() {
        return cr;
    }

    public void setCr(String residenceCountry) {
        this.cr = residenceCountry;
    }

    public String getSr() {
        return sr;
    }

    public void setSr(String residenceState) {
        this.sr = residenceState;
    }

    public String getZi() {
        return zi;
    }

    public void setZi(String residenceZip) {
        this.zi = residenceZip;
    }

    public String getFa() {
        return fa;
    }

    public void setFa(String nickname) {
        this.fa = nickname;
    }

    public List<SortOptions> getSocial() {
        return social;
    }

    public void setSocial(List<SortOptions> social) {
        this.social = social;
    }

    public String getCo() {
        return co;
    }

    public void setCo(String company) {
        this.co = company;
    }

    public String getCn() {
        return cn;
    }

    public void setCn(String companyName) {
        this.cn = companyName;
    }

    public String getHc() {
        return hc;
    }

    public void setHc(String homeCity) {
        this.hc = homeCity;
    }

    public String getCh() {
        return ch;
    }

    public void setCh(String homeCountry) {
        this.ch = homeCountry;
    }

    public String getLo() {
        return lo;
    }

    public void setLo(String homeLocation) {
        this.lo = homeLocation;
    }

    public String getLg() {
        return lg;
    }

    public void setLg(String longitude) {
        this.lg = longitude;
    }

    public String getLt() {
        return lt;
    }

    public void setLt(String latitude) {
        this.lt = latitude;
    }

    public String getLr() {
        return lr;
    }

    public void setLr(String residenceLocation) {
        this.lr = residenceLocation;
    }

    public String getRo() {
        return ro;
    }

    public void setRo(String role) {
        this.ro = role;
    }

    public String getRa() {
        return ra;
    }

    public void setRa(String rating) {
        this.ra = rating;
    }

    public String getIx() {
        return ix;
    }

    public void setIx(String identifier) {
        this.ix = identifier;
    }

    public int getIn() {
        return in;
    }

    public void setIn(int interval) {
        this.in = interval;
    }

    public String getIl() {
        return il;
    }

    public void setIl(String imageLarge) {
        this.il = imageLarge;
    }

    public String getIs() {
        return is;
    }

    public void setIs(String imageSmall) {
        this.is = imageSmall;
    }

    /**
     * Joins fn, mn and ln in that order with single spaces, skipping any that is null. For fn
     * "Ann", mn null and ln "Lee", the fn branch falls to the else-if and yields "Ann Lee". With
     * only mn set to "Jo" it yields "Jo". Only nulls are skipped; empty strings are not.
     */
    public String getContactFullName(){
        String fullName = "";

        if(getFn() != null){
            fullName = getFn();
            if(getMn() != null){
                fullName = fullName + " "+getMn();
                if(getLn() != null){
                    fullName = fullName + " "+getLn();
                }
            }
            else if(getLn() != null){
                fullName = fullName + " "+getLn();
            }
        }
        else if(getMn() != null){
            fullName = getMn();
            if(getLn() != null){
                fullName = fullName + " "+getLn();
            }
        }
        else if(getLn() != null){
            fullName = getLn();
        }
        // When all three are null, fullName is still empty and is turned into null, so callers get
        // null rather than an empty name.
        if(fullName.equals("")){
            return null;
        }
        else return fullName;
    }

    /**
     * Uses lr as it is whenever it is non-empty; otherwise the result is built from rc and cr.
     */
    public String getResidenceString() {
        String output = null;

        if(getLr() != null && !getLr().isEmpty()){
            output = getLr();
        }
        else {
            // rc is taken even when it is blank. The blank check below then decides whether cr is
            // appended to it or replaces it.
            if (getRc() != null) {
                output = getRc();
            }
            // rc "Paris" with cr "France" gives "Paris, France". A null or blank rc with cr
            // "France" gives "France". A blank cr is never appended, and a blank rc with no usable
            // cr is returned unchanged.
            if (output != null && !output.trim().equals("")) {
                if (getCr() != null && !getCr().trim().equals("")) {
                    output = output + ", " + getCr();
                }
            } else {
                if (getCr() != null && !getCr().trim().equals("")) {
                    output = getCr();
                }
            }
        }
        return output;
    }

    /**
     * Applies the same rules as getResidenceString to lo, hc and ch. A non-empty lo is returned as
     * it is. Otherwise hc and ch are joined as "hc, ch" when both hold text, or whichever of them
     * is usable is returned.
     */
    public String getHomeString() {
        String output = null;

        if(getLo() != null && !getLo().isEmpty()){
            output = getLo();
        }
        else {
            if (getHc() != null) {
                output = getHc();
            }
            if (output != null && !output.trim().equals("")) {
                if (getCh() != null && !getCh().trim().equals("")) {
                    output = output + ", " + getCh();
                }
            } else {
                if (getCh() != null && !getCh().trim().equals("")) {
                    output = getCh();
                }
            }
        }
        return output;
    }

    /**
     * Returns is if it is non-empty, else il if it is non-empty, else null. For both fields an
     * empty string counts as absent.
     */
    public String getSmallUrlOrLarge(){
        if(is != null && !is.isEmpty()) {
            return is;
        }
        else if(il != null && !il.isEmpty()) {
            return il;
        }
        else return null;
    }

}
