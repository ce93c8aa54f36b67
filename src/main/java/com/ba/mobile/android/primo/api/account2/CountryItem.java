/*
 * A list item built from a Country or copied from another CountryItem; building from a Country
 * flattens its minute rates into fixed, mobile and sms. The copy constructor lets the same data
 * appear again with a different header flag. detailExpanded is the only value a setter can change
 * after construction.
 */
package com.ba.mobile.android.primo.api.account2;

import java.util.ArrayList;

public class CountryItem {
    private String name;
    private boolean country_plan;
    private boolean free_minutes;
    private boolean include_mobile_phones;
    private boolean include_landline_phones;
    /**
     * These boxed Floats stay null when the source Country had no MinuteRates.
     */
    private Float fixed;
    private Float mobile;
    private Float sms;
    private ArrayList<Product> products;
    private boolean header = false;
    private boolean detailExpanded = false;
    private String flag;

    /**
     * Copies every field but replaces header with isHeader. products refers to the same list
     * object as the source, so a change to it affects both items.
     */
    public CountryItem(CountryItem countryItem, boolean isHeader){
        this.name = countryItem.getName();
        this.header = isHeader;
        this.flag = countryItem.getFlag();
        this.products = countryItem.getProducts();
        this.detailExpanded = countryItem.isDetailExpanded();
        this.fixed = countryItem.getFixed();
        this.mobile = countryItem.getMobile();
        this.sms = countryItem.getSms();
        this.country_plan = countryItem.isCountry_plan();
        this.free_minutes = countryItem.isFree_minutes();
        this.include_landline_phones = countryItem.isInclude_landline_phones();
        this.include_mobile_phones = countryItem.isInclude_mobile_phones();
    }

    /**
     * header and detailExpanded keep their false defaults on this path.
     */
    public CountryItem(Country country){
        this.name = country.getName();
        this.flag = country.getFlag();
        this.products = country.getProducts();
        this.country_plan = country.isCountry_plan();
        this.free_minutes = country.isFree_minutes();
        this.include_landline_phones = country.isInclude_landline_phones();
        this.include_mobile_phones = country.isInclude_mobile_phones();
        // Without this check a Country with null minutes would throw NullPointerException; with
        // it, the three rates stay null.
        if(country.getMinutes() != null){
            this.fixed = country.getMinutes().getFixed();
            this.mobile = country.getMinutes().getMobile();
            this.sms = country.getMinutes().getSms();
        }
    }

    public String getName() {
        return name;
    }

    public boolean isHeader() {
        return header;
    }

    public String getFlag() {
        return flag;
    }

    public ArrayList<Product> getProducts() {
        return products;
    }

    public boolean isDetailExpanded() {
        return detailExpanded;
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

    public void setDetailExpanded(boolean detailExpanded) {
        this.detailExpanded = detailExpanded;
    }

    public boolean isCountry_plan(){
        return country_plan;
    }

    public boolean isFree_minutes() {
        return free_minutes;
    }

    public boolean isInclude_mobile_phones() {
        return include_mobile_phones;
    }

    public boolean isInclude_landline_phones() {
        return include_landline_phones;
    }

}
