/*
 * Registers a GCM id with the server through a set IQ. The child element is register in the
 * urn:xmpp:gcm:0 namespace. The id goes in its regid attribute.
 */
package com.ba.mobile.android.primo.messaging.xmpp.packet;

import org.jivesoftware.smack.packet.IQ;

public class GcmRegisterIQ extends IQ {

    private String regId;

    /**
     * Constructs an IQ to register a GCM registration id.
     */
    public GcmRegisterIQ(String regId) {
        super("register", "urn:xmpp:gcm:0");
        setType(Type.set);
        // Every such IQ gets the same fixed stanza id "reg", not a generated one.
        setStanzaId("reg");
        this.regId = regId;
    }

    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.attribute("regid", regId);
        xml.rightAngleBracket();
        return xml;
    }
}
