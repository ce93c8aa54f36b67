package com.ba.mobile.android.primo.messaging.xmpp.packet;

import org.jivesoftware.smack.packet.IQ;

/**
 * IQ packet to get blocklist
 *
 */
public class BlocklistIQ extends IQ {

    /**
     * Create an IQ stanza to request the blocklist
     */
    public BlocklistIQ() {
        // Type get with an empty blocklist child.
        super("blocklist", "urn:xmpp:blocking");
        setType(Type.get);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Only closes the opening tag; this request carries no attributes or items.
        xml.rightAngleBracket();
        return xml;
    }

}
