/*
 * Holds a country's identifiers, flags, product list and per-minute rates, and implements
 * Parcelable so instances can be passed between Android components. The Parcel constructor and
 * writeToParcel must handle the same fields in the same order: seven strings, popular, products,
 * four booleans, then minutes. The platform uses CREATOR to rebuild instances, and it delegates to
 * the Parcel constructor.
 */
package com.ba.mobile.android.primo.api.account2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Country implements Parcelable {
    private String id;
    private String iso;
    private String mcc;
    private String code;
    private String name;
    private String region;
    private String flag;
    private boolean popular;
    private boolean country_plan;
    private boolean free_minutes;
    private boolean include_landline_phones;
    private boolean include_mobile_phones;
    private CallCode call;
    private ArrayList<Product> products;
    private MinuteRates minutes;
    private boolean detailExpanded = false;
    private boolean isHeader = false;

    /**
     * Reads in exactly the order writeToParcel writes. Adding or moving a field in one but not the
     * other shifts every later read.
     */
    public Country(Parcel in) {
        id = in.readString();
        iso = in.readString();
        mcc = in.readString();
        code = in.readString();
        name = in.readString();
        region = in.readString();
        flag = in.readString();
        // Booleans travel as single bytes, 1 for true and 0 for false; any non-zero byte reads
        // back as true.
        popular = in.readByte() != 0;
        // readArrayList needs Product's class loader to rebuild the elements. A null list written
        // by writeList comes back as null.
        products = in.readArrayList(Product.class.getClassLoader());
        country_plan = in.readByte() != 0;
        free_minutes = in.readByte() != 0;
        include_landline_phones = in.readByte() != 0;
        include_mobile_phones = in.readByte() != 0;
        // readParcelable returns null when writeParcelable was given null, so minutes can still be
        // null after a round trip.
        minutes = in.readParcelable(MinuteRates.class.getClassLoader());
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

    public boolean isCountry_plan(){
        return country_plan;
    }

    public boolean isFree_minutes(){
        return free_minutes;
    }

    public boolean isInclude_mobile_phones(){
        return include_mobile_phones;
    }

    public boolean isInclude_landline_phones(){
        return include_landline_phones;
    }

    public MinuteRates getMinutes() {
        return minutes;
    }

    public ArrayList<Product> getProducts() {
        return products;
    }

    public String getFlag(){
        return flag;
    }

    /**
     * True whenever products is non-null, including an empty list; only a null product list marks
     * the country unsupported.
     */
    public boolean isSupported(){
        return products != null;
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
        dest.writeByte((byte) (country_plan ? 1 : 0));
        dest.writeByte((byte) (free_minutes ? 1 : 0));
        dest.writeByte((byte) (include_landline_phones ? 1 : 0));
        dest.writeByte((byte) (include_mobile_phones ? 1 : 0));
        dest.writeParcelable(minutes, flags);
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried, so the contents flag is 0.
        return 0;
    }

    /**
     * Required by Parcelable. newArray gives the platform a typed array to fill.
     */
    public static final Creator<Country> CREATOR = new Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel in) {
            return new Country(in);
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };
}
