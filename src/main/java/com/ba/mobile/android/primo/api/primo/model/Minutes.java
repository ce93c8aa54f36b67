/*
 * Carries a product's minute allowances and rates as a Parcelable, plus a debug dump of some
 * fields. The Parcel constructor reads in the exact order writeToParcel writes, which differs from
 * the field declaration order, so a new field must go at the same position in both.
 */
package com.ba.mobile.android.primo.api.primo.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.ba.mobile.android.primo.account.LogManager;

public class Minutes implements Parcelable {
    private String p2p;
    private int bonus;
    private int rated;
    private float cost;
    private String unlimited;
    /**
     * Boxed so a rate can be absent; writeValue and readValue keep null through a parcel, which
     * writeFloat could not.
     */
    private Float fixed;
    private Float mobile;
    private Float sms;

    public String getP2p() {
        return p2p;
    }
    public int getRated() {
        return rated;
    }
    public float getCost() {
        return cost;
    }
    public Float getFixed() {
        return fixed;
    }
    public Float getMobile() {
        return mobile;
    }
    public Float getSms() {
        return sms;
    }


    // PARCELABLE
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(p2p);
        dest.writeInt(bonus);
        dest.writeInt(rated);
        // unlimited is written before cost, and the constructor reads it at that same position.
        dest.writeString(unlimited);
        dest.writeFloat(cost);
        dest.writeValue(fixed);
        dest.writeValue(mobile);
        dest.writeValue(sms);
    }

    public Minutes(Parcel parcel){
        p2p = parcel.readString();
        bonus = parcel.readInt();
        rated = parcel.readInt();
        unlimited = parcel.readString();
        cost = parcel.readFloat();
        // readValue returns Object, so the cast is needed; a null written for the field reads back
        // as null.
        fixed = (Float) parcel.readValue(Float.class.getClassLoader());
        mobile = (Float) parcel.readValue(Float.class.getClassLoader());
        sms = (Float) parcel.readValue(Float.class.getClassLoader());
    }

    public static final Parcelable.Creator<Minutes> CREATOR = new Parcelable.Creator<Minutes>() {
        @Override
        public Minutes createFromParcel(Parcel source) {
            return new Minutes(source);
        }

        @Override
        public Minutes[] newArray(int size) {
            return new Minutes[size];
        }

    };


    /**
     * Logs only p2p, bonus, rated and unlimited at debug level under the tag MINUTES; cost and the
     * three rates are left out.
     */
    public void logValues(){
        String s = "p2p = "+p2p + ", bonus = " + bonus + ", rated = " + rated + ", unlimited = " + unlimited;

        LogManager.getInstance().logEntry(Log.DEBUG, -1, "MINUTES" , s);
    }
}
