/*
 * Describes one purchasable product, including its nested Minutes, and moves it through an Android
 * Parcel. writeToParcel and the Parcel constructor share one field order in which description and
 * minutes come before rate; the two must stay in step or every later field shifts. The
 * two-argument constructor builds a light instance with only a title and a displayed rate.
 */
package com.ba.mobile.android.primo.api.primo.model;

import android.os.Parcel;
import android.os.Parcelable;

public class  Product implements Parcelable {

    private String product;
    private String android_pid;
    private String title;
    private String rate;
    private String description;
    private String type;
    private Minutes minutes;
    private String selector;
    private String price;
    private String duration;
    private boolean renewable;
    private String code;
    private String name;
    private String region;
    private String flag;
    private boolean popular;

    public String getProduct() {
        return product;
    }

    /**
     * The second argument is stored in rate, not price, so getRate returns it and every other
     * field, price included, stays null or false.
     */
    public Product(String title, String price){
        this.title = title;
        this.rate = price;
    }

    public Product(Parcel parcel){
        product = parcel.readString();
        android_pid = parcel.readString();
        title = parcel.readString();
        description = parcel.readString();
        // Minutes is read through the class loader of Minutes so its CREATOR can be found; a null
        // minutes written by writeParcelable reads back as null.
        minutes = parcel.readParcelable(Minutes.class.getClassLoader());
        rate = parcel.readString();
        type = parcel.readString();
        selector = parcel.readString();
        price = parcel.readString();
        duration = parcel.readString();
        // Any nonzero byte means renewable, matching the 1 or 0 written below.
        renewable = parcel.readByte() != 0;
        code = parcel.readString();
        name = parcel.readString();
        region = parcel.readString();
        flag = parcel.readString();
        popular = parcel.readByte() != 0;
    }

    public String getAndroid_pid() {
        return android_pid;
    }
    public String getTitle() {
        return title;
    }
    public Minutes getMinutes() {
        return minutes;
    }
    public String getRate() {
        return rate;
    }
    public String getType() {
        return type;
    }
    public String getDuration() {
        return duration;
    }


    // PARCELABLE
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(product);
        dest.writeString(android_pid);
        dest.writeString(title);
        dest.writeString(description);
        // flags is passed through so the nested Minutes sees the same write flags as this product.
        dest.writeParcelable(minutes, flags);
        dest.writeString(rate);
        dest.writeString(type);
        dest.writeString(selector);
        dest.writeString(price);
        dest.writeString(duration);
        dest.writeByte((byte) (renewable ? 1 : 0));
        dest.writeString(code);
        dest.writeString(name);
        dest.writeString(region);
        dest.writeString(flag);
        dest.writeByte((byte) (popular ? 1 : 0));
    }

    public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel source) {
            return new Product(source);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }

    };
}
