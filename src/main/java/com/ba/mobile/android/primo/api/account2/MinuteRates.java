/*
 * Holds p2p, bonus, rated, unlimited, cost and the fixed, mobile and sms rates, and can be
 * parcelled and written to the debug log. writeToParcel and the Parcel constructor use the same
 * field order. The platform rebuilds instances through CREATOR, for example when a Country that
 * carries one is unparcelled.
 */
package com.ba.mobile.android.primo.api.account2;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.ba.mobile.android.primo.account.LogManager;

public class MinuteRates implements Parcelable {
    private String p2p;
    private int bonus;
    private int rated;
    private String unlimited;
    /**
     * A primitive, so it is written with writeFloat and can never be null, unlike the three Float
     * rates below.
     */
    private float cost;
    private Float fixed;
    private Float mobile;
    private Float sms;

    public Float getFixed() {
        return fixed;
    }

    public Float getMobile() {
        return mobile;
    }

    public Float getSms() {
        return sms;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(p2p);
        dest.writeInt(bonus);
        dest.writeInt(rated);
        dest.writeString(unlimited);
        dest.writeFloat(cost);
        // writeValue tags each boxed Float with its type, so a null rate survives the round trip
        // and is read back as null.
        dest.writeValue(fixed);
        dest.writeValue(mobile);
        dest.writeValue(sms);
    }

    public static final Parcelable.Creator<MinuteRates> CREATOR = new Creator<MinuteRates>() {
        @Override
        public MinuteRates createFromParcel(Parcel source) {
            return new MinuteRates(source);
        }

        @Override
        public MinuteRates[] newArray(int size) {
            return new MinuteRates[size];
        }
    };

    /**
     * Reads in the same order writeToParcel writes. The casts rely on the last three slots holding
     * a Float or null.
     */
    public MinuteRates(Parcel readFrom) {
        p2p = readFrom.readString();
        bonus = readFrom.readInt();
        rated = readFrom.readInt();
        unlimited = readFrom.readString();
        cost = readFrom.readFloat();
        fixed = (Float) readFrom.readValue(Float.class.getClassLoader());
        mobile = (Float) readFrom.readValue(Float.class.getClassLoader());
        sms = (Float) readFrom.readValue(Float.class.getClassLoader());
    }

    /**
     * The debug log entry omits cost, fixed, mobile and sms.
     */
    public void logValues() {
        String log_string = "p2p = " + p2p + ", bonus = " + bonus + ", rated = " + rated +
                ", unlimited = " + unlimited;
        LogManager.getInstance().logEntry(Log.DEBUG, -1, "MINUTES", log_string);
    }


}
