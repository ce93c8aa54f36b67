package com.ba.mobile.android.primo.contacts;

/**
 * Sync flags for one contact key. Both synced and pending start false.
 */
public class ContactState {

    private String key;
    private boolean synced;
    private boolean pending;

    public ContactState(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

}
