/*
 * Holds contact fields as read-only strings and derives two display strings from them: a resident
 * address that prefers lr and otherwise joins rc and cr, and a full name that joins fn, mn and ln.
 * Nothing in the class assigns the private fields, so they stay null until filled reflectively.
 * did, il and is are protected so that the IdentifiedContact subclass can read them directly.
 */
package com.ba.mobile.android.primo.api.account2;

public class Contact2 {
    private String un;
    private String fn;
    private String ln;
    private String rc;
    private String cr;
    private String em;
    protected String did;
    private String ms;

    private String mn;
    private String lg;
    private String lo;
    private String lr;
    private String lt;
    private String ro;
    private String ra;
    private String hc;
    private String ch;
    private String profile_image_base64;
    private String ix;
    protected String il;
    protected String is;


    public String getUn() {
        return un;
    }

    public String getFn() {
        return fn;
    }

    public String getLn() {
        return ln;
    }

    public String getMs() {
        return ms;
    }

    public String getRc() {
        return rc;
    }

    public String getHc() {
        return hc;
    }

    public String getCr() {
        return cr;
    }

    public String getCh() {
        return ch;
    }

    public String getEm() {
        return em;
    }

    public String getMn() {
        return mn;
    }

    public String getLo() {
        return lo;
    }

    public String getLg() {
        return lg;
    }

    public String getLr() {
        return lr;
    }

    public String getRo() {
        return ro;
    }

    public String getRa() {
        return ra;
    }

    public String getLt() {
        return lt;
    }

    public String getProfile_image_base64() {
        return profile_image_base64;
    }

    public String getIx() {
        return ix;
    }

    public String getDid() {
        return did;
    }

    public String getIl() {
        return il;
    }

    public String getIs() {
        return is;
    }

    /**
     * Returns lr whole when it is non-null and non-empty. Otherwise it builds the result from rc
     * and cr, skipping any that is null or blank after trimming, and puts ", " between them only
     * when both are present. For rc "a" and cr "b" the result is "a, b", with only cr it is "b",
     * and with neither it is an empty string, never null.
     */
    public String getResidentAddressString() {
        String addressresidentAddress = "";

        // lr is checked with isEmpty and no trim, so an lr made only of spaces is still returned
        // as it is.
        if (getLr() != null && !getLr().isEmpty()) {
            addressresidentAddress = getLr();
        } else {
            if (getRc() != null && !getRc().trim().equalsIgnoreCase("")) {
                addressresidentAddress += getRc();
            }
            if (getCr() != null && !getCr().trim().equalsIgnoreCase("")) {

                if (addressresidentAddress.length() > 0) {
                    addressresidentAddress += ", " + getCr();
                } else {
                    addressresidentAddress += getCr();
                }

            }
        }
        return addressresidentAddress;
    }

    /**
     * Joins the non-null parts among fn, mn and ln, in that order, with one space between them, so
     * fn "a", mn null and ln "b" give "a b". Parts are only null-checked, so an empty fn with ln
     * "b" gives " b".
     */
    public String getContactFullName() {
        String result = "";

        if (getFn() != null) {
            result = getFn();

            if (getMn() != null) {
                result += " " + getMn();

                if (getLn() != null) {
                    result += " " + getLn();
                }
            } else if (getLn() != null) {
                result += " " + getLn();
            }
        } else if (getMn() != null) {
            result = getMn();

            if (getLn() != null) {
                result += " " + getLn();
            }
        } else if (getLn() != null) {
            result = getLn();
        }

        // A name whose parts are all null yields null rather than an empty string, so callers must
        // null-check the result.
        if (result.equals("")) {
            result = null;
        }

        return result;
    }
}
