/*
 * Holds a deep link with its title and description. Only deep_link has a setter, so it alone can
 * be replaced after the object is filled.
 */
package com.ba.mobile.android.primo.api.account2;

public class DeepLink {

    private String description;
    private String deep_link;
    private String deep_link_title;

    public String getDescription() {
        return description;
    }

    public String getDeep_link() {
        return deep_link;
    }

    public void setDeep_link(String deep_link) {
        this.deep_link = deep_link;
    }

    public String getDeep_link_title() {
        return deep_link_title;
    }

}
