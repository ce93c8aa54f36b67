/*
 * Keeps a tag's fixed text with a selected flag that starts false and is the only part that can
 * change.
 */
package com.ba.mobile.android.primo.contacts.model;

/**
 * Helper object to make storing selected tags easier.
 */
public class Tag {
    private String text;
    private boolean selected;

    public Tag(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
