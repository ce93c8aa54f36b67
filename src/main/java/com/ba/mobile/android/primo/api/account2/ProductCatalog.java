/*
 * Read-only catalog holding a group, its texts, a theme and lists of products and countries; no
 * member assigns the fields.
 */
package com.ba.mobile.android.primo.api.account2;

import java.util.ArrayList;

public class ProductCatalog {

    private String group;
    /**
     * Theme has no fields, so this value tells only whether a theme is present or null.
     */
    private Theme theme;
    private String title;
    private String description;
    private String disclaimer;
    private String selector;
    private ArrayList<Product> all_products;
    private ArrayList<Country> all_countries;

    public String getGroup() {
        return group;
    }

    public Theme getTheme() {
        return theme;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getDisclaimer() {
        return disclaimer;
    }

    public String getSelector() {
        return selector;
    }

    /**
     * Both list getters return the stored lists themselves, so a caller that adds or removes
     * elements changes the catalog.
     */
    public ArrayList<Product> getAllProducts() {
        return all_products;
    }

    public ArrayList<Country> getAll_countries() {
        return all_countries;
    }


}
