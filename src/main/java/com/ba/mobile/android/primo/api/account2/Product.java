/*
 * Describes a purchasable product as a set of nullable strings and Boolean flags plus a
 * MinuteRates value, and implements Parcelable so it can be passed through an Android Parcel.
 * Instances come from a title-and-rate constructor, a field-by-field copy, or a Parcel, and
 * updateData then fills only the fields that are still null from another Product. The Parcel
 * writer and the Parcel constructor must list the fields in the same order, because a Parcel is
 * read back by position.
 */
package com.ba.mobile.android.primo.api.account2;

import android.os.Parcel;
import android.os.Parcelable;

public class Product implements Parcelable {

    /**
     * The Boolean fields are objects so that null can mean unset. getDid and getIs_featured turn
     * null into false, and renewable, popular and active have no getter here.
     */
    private MinuteRates minutes;
    private Boolean renewable;
    private String product;
    private String type;
    private String rate;
    private String duration;
    private String android_pid;
    private String title;
    private String selector;
    private String description;
    private String code;
    private String name;
    private String region;
    private String flag;
    private Boolean popular;
    private String currency;
    private String cos_id;
    private String credit;
    private Boolean did;
    private String voicemail;
    private Boolean active;
    private String plan_minutes;
    private String num_messages;
    private String price;
    private Boolean is_featured;
    private String convert_currency;
    private String convert_rate;
    private String bundle_minutes;
    private String bundle_sms;


    /**
     * Sets only title and rate, and every other field starts null.
     */
    public Product(String title, String rate) {

        this.title = title;
        this.rate = rate;

    }

    /**
     * Copies every field by reference, so the new Product shares the same MinuteRates object as
     * the source. A null argument throws NullPointerException.
     */
    public Product(Product product) {

        this.selector = product.selector;
        this.minutes = product.minutes;
        this.renewable = product.renewable;
        this.name = product.name;
        this.region = product.region;
        this.flag = product.flag;
        this.product = product.product;
        this.type = product.type;
        this.rate = product.rate;
        this.duration = product.duration;
        this.android_pid = product.android_pid;
        this.title = product.title;
        this.price = product.price;
        this.description = product.description;
        this.code = product.code;
        this.popular = product.popular;
        this.currency = product.currency;
        this.cos_id = product.cos_id;
        this.credit = product.credit;
        this.did = product.did;
        this.voicemail = product.voicemail;
        this.active = product.active;
        this.plan_minutes = product.plan_minutes;
        this.num_messages = product.num_messages;
        this.is_featured = product.is_featured;
        this.convert_currency = product.convert_currency;
        this.convert_rate = product.convert_rate;
        this.bundle_minutes = product.bundle_minutes;
        this.bundle_sms = product.bundle_sms;
    }

    /**
     * Fills each field that is still null from product and leaves fields that are already set
     * alone, so values already present win. The Parcel constructor turns every Boolean into true
     * or false, so a Product read from a Parcel never takes renewable, popular, did, active or
     * is_featured from product. A null product throws NullPointerException only when some field
     * here is still null.
     */
    public void updateData(Product product) {

        if (this.selector == null) this.selector = product.selector;
        if (this.minutes == null) this.minutes = product.minutes;
        if (this.renewable == null) this.renewable = product.renewable;
        if (this.name == null) this.name = product.name;
        if (this.region == null) this.region = product.region;
        if (this.flag == null) this.flag = product.flag;
        if (this.product == null) this.product = product.product;
        if (this.type == null) this.type = product.type;
        if (this.rate == null) this.rate = product.rate;
        if (this.duration == null) this.duration = product.duration;
        if (this.android_pid == null) this.android_pid = product.android_pid;
        if (this.title == null) this.title = product.title;
        if (this.price == null) this.price = product.price;
        if (this.description == null) this.description = product.description;
        if (this.code == null) this.code = product.code;
        if (this.popular == null) this.popular = product.popular;
        if (this.currency == null) this.currency = product.currency;
        if (this.cos_id == null) this.cos_id = product.cos_id;
        if (this.credit == null) this.credit = product.credit;
        if (this.did == null) this.did = product.did;
        if (this.voicemail == null) this.voicemail = product.voicemail;
        if (this.active == null) this.active = product.active;
        if (this.plan_minutes == null) this.plan_minutes = product.plan_minutes;
        if (this.num_messages == null) this.num_messages = product.num_messages;
        if (this.is_featured == null) this.is_featured = product.is_featured;
        if (this.convert_currency == null) this.convert_currency = product.convert_currency;
        if (this.convert_rate == null) this.convert_rate = product.convert_rate;
        if (this.bundle_minutes == null) this.bundle_minutes = product.bundle_minutes;
        if (this.bundle_sms == null) this.bundle_sms = product.bundle_sms;
    }

    public MinuteRates getMinutes() {
        return minutes;
    }

    public String getName() {
        return name;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getProduct() {
        return product;
    }

    public String getType() {
        return type;
    }

    public String getRate() {
        return rate;
    }

    public String getDuration() {
        return duration;
    }

    public String getAndroid_pid() {
        return android_pid;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCredit() {
        return credit;
    }

    /**
     * Returns false for an unset did, so callers never see null.
     */
    public Boolean getDid() {
        return (did == null) ? false : did;
    }

    public String getVoicemail() {
        return voicemail;
    }

    public String getPlan_minutes() {
        return plan_minutes;
    }

    public String getNum_messages() {
        return num_messages;
    }

    public Boolean getIs_featured() {
        return (is_featured == null) ? false : is_featured;
    }

    public String getConvert_currency() {
        return convert_currency;
    }

    public String getConvert_rate() {
        return convert_rate;
    }

    public String getBundle_minutes() {
        return bundle_minutes;
    }

    public String getBundle_sms() {
        return bundle_sms;
    }

    /**
     * CREATOR is the hook Android uses to rebuild Product objects from a Parcel, and it delegates
     * to the Parcel constructor.
     */
    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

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
        // minutes goes through writeParcelable, so MinuteRates must itself be Parcelable. It is
        // read back with that class's class loader.
        dest.writeParcelable(minutes, flags);
        dest.writeString(rate);
        dest.writeString(type);
        dest.writeString(selector);
        dest.writeString(price);
        dest.writeString(duration);
        // Each Boolean is packed into one byte, written as 1 only for a non-null true and as 0 for
        // both false and null. Null therefore does not survive a round trip and comes back as
        // false.
        dest.writeByte((byte) ((renewable != null && renewable) ? 1 : 0));
        dest.writeString(code);
        dest.writeString(name);
        dest.writeString(region);
        dest.writeString(flag);
        dest.writeByte((byte) ((popular != null && popular) ? 1 : 0));
        dest.writeString(plan_minutes);
        dest.writeString(cos_id);
        dest.writeString(credit);
        dest.writeByte((byte) ((did != null && did) ? 1 : 0));
        dest.writeString(voicemail);
        dest.writeByte((byte) ((active != null && active) ? 1 : 0));
        dest.writeString(num_messages);
        dest.writeString(currency);
        dest.writeByte((byte) ((is_featured != null && is_featured) ? 1 : 0));
        dest.writeString(convert_currency);
        dest.writeString(convert_rate);
        dest.writeString(bundle_minutes);
        dest.writeString(bundle_sms);
    }

    /**
     * Reads the fields back in exactly the order that writeToParcel wrote them.
     */
    public Product(Parcel in) {
        product = in.readString();
        android_pid = in.readString();
        title = in.readString();
        description = in.readString();
        minutes = in.readParcelable(MinuteRates.class.getClassLoader());
        rate = in.readString();
        type = in.readString();
        selector = in.readString();
        price = in.readString();
        duration = in.readString();
        // Any non-zero byte reads as true, so the five Boolean fields are never null after this
        // constructor.
        renewable = in.readByte() != 0;
        code = in.readString();
        name = in.readString();
        region = in.readString();
        flag = in.readString();
        popular = in.readByte() != 0;
        plan_minutes = in.readString();
        cos_id = in.readString();
        credit = in.readString();
        did = in.readByte() != 0;
        voicemail = in.readString();
        active = in.readByte() != 0;
        num_messages = in.readString();
        currency = in.readString();
        is_featured = in.readByte() != 0;
        convert_currency = in.readString();
        convert_rate = in.readString();
        bundle_minutes = in.readString();
        bundle_sms = in.readString();
    }

}
