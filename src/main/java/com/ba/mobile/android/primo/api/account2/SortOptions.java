/*
 * Holds four string settings, sf, sl, st and sx, each with a plain getter and setter. Nothing here
 * checks the values, and any that are unset are null.
 */
package com.ba.mobile.android.primo.api.account2;

public class SortOptions {

    private String sf;
    private String sl;
    private String st;
    private String sx;

    public String getSf() {
        return sf;
    }

    public void setSf(String sf) {
        this.sf = sf;
    }

    public String getSl() {
        return sl;
    }

    public void setSl(String sl) {
        this.sl = sl;
    }

    public String getSx() {
        return sx;
    }

    public void setSx(String sx) {
        this.sx = sx;
    }

    public String getSt() {
        return st;
    }

    public void setSt(String st) {
        this.st = st;
    }
}
