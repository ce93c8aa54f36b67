/*
 * Holds one country entry with its products and flattens it into an Android Parcel so it can be
 * passed between components. The constructor taking a Parcel and writeToParcel must read and write
 * the same fields in the same order, and CREATOR wires that constructor into the Parcelable
 * framework. isSupported treats the presence of a product list as support.
 */
package com.ba.mobile.android.primo.api.primo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ba.mobile.android.primo.api.account2.CallCode;

import java.util.ArrayList;

public class Country implements Parcelable {
    private String name;
    private String code;
    /**
     * Not written to or read from the parcel, so a Country rebuilt by CREATOR has call null.
     */
    private CallCode call;
    private String id;
    private String iso;
    private String mcc;
    private String region;
    private String flag;
    private boolean popular;
    private ArrayList<Product> products;
    /**
     * Neither flag is parcelled, so a rebuilt instance starts with both false.
     */
    private boolean isHeader = false;
    private boolean detailExpanded = false;

    public Country(Parcel parcel){
        id = parcel.readString();
        iso = parcel.readString();
        mcc = parcel.readString();
        code = parcel.readString();
        name = parcel.readString();
        region = parcel.readString();
        flag = parcel.readString();
        // Any nonzero byte reads as true, matching the 1 or 0 written for popular.
        popular = parcel.readByte() != 0;
        products = parcel.readArrayList(Product.class.getClassLoader());
    }

    public String getName() {
        return name;
    }
    public String getCode() {
        return code;
    }
    public CallCode getCall() {
        return call;
    }
    public boolean isPopular() {
        return popular;
    }

    public ArrayList<Product> getProducts(){
        return products;
    }

    public String getFlag() {
        return flag;
    }

    /**
     * A null list means unsupported; an empty list still counts as supported.
     */
    public boolean isSupported(){
        return products != null;
    }

    // PARCELABLE
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(iso);
        dest.writeString(mcc);
        dest.writeString(code);
        dest.writeString(name);
        dest.writeString(region);
        dest.writeString(flag);
        dest.writeByte((byte) (popular ? 1 : 0));
        dest.writeList(products);
    }

    public static final Parcelable.Creator<Country> CREATOR = new Parcelable.Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel source) {
            return new Country(source);
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }

    };
}
