/*
 * Holds one country's access-number and rate data and turns it into text through print. No member
 * assigns the fields, so they keep their defaults unless they are filled reflectively.
 */
package com.ba.mobile.android.primo.api.account2;

public class AccessNumbers {

    private String country;
    private String access_numbers;
    private String free_land;
    private String free_mobile;
    private Float pinless_land;
    private Float pinless_mobile;
    private String country_code;
    private String phone_code;
    private boolean isHeader = false;
    private boolean detailExpanded = false;

    /**
     * Joins the eight data fields into a key=value string wrapped in braces. A null field shows up
     * as the text null, and the two boolean flags are left out.
     */
    public String print(){
        return "{" +
                "country='" + country + '\'' +
                ", access_numbers='" + access_numbers + '\'' +
                ", free_land='" + free_land + '\'' +
                ", free_mobile='" + free_mobile + '\'' +
                ", pinless_land=" + pinless_land +
                ", pinless_mobile=" + pinless_mobile +
                ", country_code=" + country_code +
                ", phone_code=" + phone_code +
                '}';
    }
}
