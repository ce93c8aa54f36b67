/*
 * Immutable: the JID is set once and compared elsewhere as text.
 */
package com.ba.mobile.android.primo.messaging.xmpp.blocking;

import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * One blocked entity of the XEP-0191 block list, written as an item element with its jid.
 */
public class BlockedItem {

    private final String entityID;

    public BlockedItem(String jid) {
        this.entityID = jid;
    }

    public String getEntityID() {
        return entityID;
    }

    /**
     * Builds a new XmlStringBuilder on every call, so BlockList can append each result without
     * sharing builder state.
     */
    public XmlStringBuilder toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement("item");
        xml.attribute("jid", entityID);
        xml.closeEmptyElement();
        return xml;
    }
}
