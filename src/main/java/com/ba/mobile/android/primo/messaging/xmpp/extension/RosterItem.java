/*
 * Plain holder for a roster change passed around as a ChatEntity: a full JID, a display name, and
 * whether the contact is being added. No setters exist, so the values are fixed at construction.
 */
package com.ba.mobile.android.primo.messaging.xmpp.extension;

import com.ba.mobile.android.primo.messaging.xmpp.handler.ChatEntity;

public class RosterItem implements ChatEntity {
    private String userFullJID;
    private String fullName;
    /**
     * True for an addition. False is the only other state the flag can express.
     */
    private boolean add;

    public RosterItem(String userFullJID, String fullName, boolean add) {
        this.userFullJID = userFullJID;
        this.fullName = fullName;
        this.add = add;
    }

    public String getUserFullJID() {
        return userFullJID;
    }

    public String getFullName() {
        return fullName;
    }

    public boolean isAdd() {
        return add;
    }
}
