/*
 * Holds a key and a value string, both null until set. toString returns only the value, so text
 * output hides the key, and an unset value makes toString return null.
 */
package com.ba.mobile.android.primo.contacts.model;

/**
 * Generic key/value pair
 * <p>
 * Also has meaningful toString()
 */
public class KeyValue {
    private String key;
    private String value;

    public KeyValue() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }
}
