/*
 * Builds a set IQ whose query child, in the urn:xmpp:mam:0 namespace, carries an optional data
 * form and an optional result set. Both are added as IQ extensions, and the IQ's own XML writing
 * places them inside the query element.
 */
package com.ba.mobile.android.primo.messaging.xmpp.packet;

import org.jivesoftware.smack.packet.IQ;

public class MamQueryIQ extends IQ {
    private RsmSetElement setMessage;
    private DataFormElement xMessage;

    public MamQueryIQ(RsmSetElement setMessage, DataFormElement xMessage) {
        super("query", "urn:xmpp:mam:0");
        setType(Type.set);

        // The form is added before the result set, so it comes first in the output; a null
        // argument is skipped and its getter then returns null.
        if (xMessage != null) {
            this.xMessage = xMessage;
            addExtension(xMessage);
        }
        if (setMessage != null) {
            this.setMessage = setMessage;
            addExtension(setMessage);
        }
    }

    public RsmSetElement getSetMessage() {
        return setMessage;
    }

    public DataFormElement getxMessage() {
        return xMessage;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        return xml;
    }
}
