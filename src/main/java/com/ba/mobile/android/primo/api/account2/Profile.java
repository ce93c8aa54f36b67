/*
 * Holds editable profile fields as strings, with a setter for most of them, and can be seeded from
 * a Contact2. The Contact2 constructor takes over each value that is not null. cn, co, db and fa
 * have no Contact2 counterpart and stay null there. Contact2's rc and mn have no field here, so
 * they are dropped.
 */
package com.ba.mobile.android.primo.api.account2;

public class Profile {
    private String cn;
    private String co;
    private String db;
    private String em;
    private String fa;
    private String fn;
    private String ms;
    private String did;
    private String cr;
    private String un;

    private String lg;
    private String ln;
    private String lo;
    private String lr;
    private String lt;
    private String ro;
    private String ra;
    private String hc;
    private String ch;
    private String profile_image_base64;
    private String ix;
    private String il;
    private String is;

    /**
     * Leaves every field null, and the setters then fill the ones needed.
     */
    public Profile() {
    }

    /**
     * A null from leaves the new Profile with all fields null instead of throwing.
     */
    public Profile(Contact2 from) {
        if (from == null) {
            return;
        }

        // Copies each of the nineteen shared fields through its setter. Contact2's getters return
        // the raw fields, so blank strings are copied as they are.
        if(from.getMs() != null) {
            this.setMs(from.getMs());
        }

        if(from.getCr() != null) {
            this.setCr(from.getCr());
        }

        if(from.getUn() != null) {
            this.setUn(from.getUn());
        }

        if(from.getHc() != null) {
            this.setHc(from.getHc());
        }

        if(from.getCh() != null) {
            this.setCh(from.getCh());
        }

        if(from.getRa() != null) {
            this.setRa(from.getRa());
        }

        if(from.getRo() != null) {
            this.setRo(from.getRo());
        }

        if(from.getLr() != null) {
            this.setLr(from.getLr());
        }

        if(from.getLg() != null) {
            this.setLg(from.getLg());
        }

        if(from.getLt() != null) {
            this.setLt(from.getLt());
        }

        if(from.getLo() != null) {
            this.setLo(from.getLo());
        }

        if(from.getIx()  != null) {
            this.setIx(from.getIx());
        }

        if(from.getEm() != null) {
            this.setEm(from.getEm());
        }

        if(from.getFn() != null) {
            this.setFn(from.getFn());
        }

        if(from.getLn() != null) {
            this.setLn(from.getLn());
        }

        if(from.getDid() != null) {
            this.setDid(from.getDid());
        }

        if(from.getProfile_image_base64() != null) {
            this.setProfile_image_base64(from.getProfile_image_base64());
        }

        if(from.getIl() != null) {
            this.setIl(from.getIl());
        }

        if(from.getIs() != null) {
            this.setIs(from.getIs());
        }
    }

    /**
     * cn, fa and db have getters but no setter, so nothing in this class assigns them.
     */
    public String getCn() {
        return cn;
    }

    public String getFn() {
        return fn;
    }

    public void setFn(String fn) {
        this.fn = fn;
    }

    public String getLn() {
        return ln;
    }

    public void setLn(String ln) {
        this.ln = ln;
    }

    public String getMs() {
        return ms;
    }

    public String getCo() {
        return co;
    }

    /**
     * co has a setter but no Contact2 source, so only callers of this setter set it.
     */
    public void setCo(String co) {
        this.co = co;
    }

    public String getFa() {
        return fa;
    }

    public String getCr() {
        return cr;
    }

    public void setCr(String cr) {
        this.cr = cr;
    }

    public String getDb() {
        return db;
    }

    public String getEm() {
        return em;
    }

    public void setEm(String em) {
        this.em = em;
    }

    public String getHc() {
        return hc;
    }

    public void setHc(String hc) {
        this.hc = hc;
    }

    public String getCh() {
        return ch;
    }

    public void setCh(String ch) {
        this.ch = ch;
    }

    public String getLo() {
        return lo;
    }

    public void setLo(String lo) {
        this.lo = lo;
    }

    public String getLg() {
        return lg;
    }

    public void setLg(String lg) {
        this.lg = lg;
    }

    public String getLt() {
        return lt;
    }

    public void setLt(String lt) {
        this.lt = lt;
    }

    public String getLr() {
        return lr;
    }

    public void setLr(String lr) {
        this.lr = lr;
    }

    public String getRo() {
        return ro;
    }

    public void setRo(String ro) {
        this.ro = ro;
    }

    public String getRa() {
        return ra;
    }

    public void setRa(String ra) {
        this.ra = ra;
    }

    /**
     * profile_image_base64 is held as the string it was given, and nothing here decodes or checks
     * it.
     */
    public String getProfile_image_base64() {
        return profile_image_base64;
    }

    public void setProfile_image_base64(String profile_image_base64) {
        this.profile_image_base64 = profile_image_base64;
    }

    public String getIx() {
        return ix;
    }

    public void setIx(String ix) {
        this.ix = ix;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getUn() {
        return un;
    }

    public void setUn(String un) {
        this.un = un;
    }

    public void setMs(String ms) {
        this.ms = ms;
    }

    public String getIs() {
        return is;
    }

    public void setIs(String is) {
        this.is = is;
    }

    public String getIl() {
        return il;
    }

    public void setIl(String il) {
        this.il = il;
    }
}
