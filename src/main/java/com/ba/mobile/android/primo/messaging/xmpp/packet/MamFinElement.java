/*
 * Models the MAM fin element, which pairs a result set with a completion flag. toXML opens the fin
 * element in the urn:xmpp:mam:0 namespace and nests the result set's XML inside it.
 */
package com.ba.mobile.android.primo.messaging.xmpp.packet;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.rsm.packet.RSMSet;

public class MamFinElement implements ExtensionElement {
    private final RSMSet rsmSet;
    private final boolean complete;

    public MamFinElement(RSMSet rsmSet, boolean complete) {
        this.rsmSet = rsmSet;
        this.complete = complete;
    }

    public RSMSet getRsmSet() {
        return rsmSet;
    }

    public boolean isComplete() {
        return complete;
    }

    @Override
    public XmlStringBuilder toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        // optBooleanAttribute writes complete only when it is true; false leaves the attribute
        // out.
        xml.optBooleanAttribute("complete", complete);
        xml.rightAngleBracket();
        // rsmSet must not be null here, or toXML throws.
        xml.append(rsmSet.toXML());
        xml.closeElement(this);
        return xml;
    }

    @Override
    public String getElementName() {
        return "fin";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:mam:0";
    }
}
