/*
 * Groups a catalog's display data (group, theme, title, description, disclaimer and selector) with
 * its product and country lists, built from a ProductCatalog.
 */
package com.ba.mobile.android.primo.api.account2;

import java.util.ArrayList;

public class ProductGroup {
    private String group;
    private Theme theme;
    private String title;
    private String description;
    private String disclaimer;
    private String selector;
    private ArrayList<Product> products;
    private ArrayList<Product> credit;
    private ArrayList<Product> did;
    private ArrayList<Product> voicemail;
    private ArrayList<Country> countries;


    /**
     * Takes products from getAllProducts and countries from getAll_countries. credit, did and
     * voicemail are not set here, so their getters return null unless they are filled another way.
     */
    public ProductGroup(ProductCatalog productCatalog) {
        this.group = productCatalog.getGroup();
        this.theme = productCatalog.getTheme();
        this.title = productCatalog.getTitle();
        this.description = productCatalog.getDescription();
        this.disclaimer = productCatalog.getDisclaimer();
        this.selector = productCatalog.getSelector();
        this.products = productCatalog.getAllProducts();
        this.countries = productCatalog.getAll_countries();
    }

    public String getGroup() {
        return group;
    }

    public ArrayList<Product> getProducts() {
        return products;
    }

    public ArrayList<Country> getCountries() {
        return countries;
    }

    /**
     * Replaces the list wholesale, and the stored list is the caller's own object.
     */
    public void setProducts(ArrayList<Product> products) {
        this.products = products;
    }

    public void setCountries(ArrayList<Country> countries) {
        this.countries = countries;
    }

    public ArrayList<Product> getCredit() {
        return credit;
    }

    public ArrayList<Product> getDid() {
        return did;
    }

    public ArrayList<Product> getVoicemail() {
        return voicemail;
    }
}
