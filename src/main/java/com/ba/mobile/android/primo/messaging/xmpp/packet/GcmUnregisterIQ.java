package com.ba.mobile.android.primo.messaging.xmpp.packet;

import org.jivesoftware.smack.packet.IQ;

public class GcmUnregisterIQ extends IQ {

    /**
     * Creates an IQ packet to unregister the GCM registration id.
     */
    public GcmUnregisterIQ() {
        // Type set with an empty unregister element that carries no registration id.
        super("unregister", "urn:xmpp:gcm:0");
        setType(Type.set);
    }

    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        return xml;
    }

}
