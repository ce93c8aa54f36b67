package com.ba.mobile.android.primo.contacts;

/**
 * Selection and block flags for one contact key. Both selected and blocked start false.
 */
public class ContactState {

    private String key;
    private boolean selected;
    private boolean blocked;

    public ContactState(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

}
