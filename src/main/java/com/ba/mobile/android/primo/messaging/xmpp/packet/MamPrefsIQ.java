package com.ba.mobile.android.primo.messaging.xmpp.packet;

import com.ba.mobile.android.primo.messaging.xmpp.mam.MamPreferences.MamDefaultType;
import org.jivesoftware.smack.packet.IQ;

/**
 * IQ packet for MAM, used to get the current
 * user's archive preference from the server or
 * to set the user's archive preference to the
 * value given to the server
 *
 */
public class MamPrefsIQ extends IQ {
    /**
     * Null in the get form, so no default attribute is sent.
     */
    private MamDefaultType defaultType = null;

    /**
     * Create an IQ stanza to get the server's current preference
     */
    public MamPrefsIQ() {
        super("prefs", "urn:xmpp:mam:0");
        setType(Type.get);
    }

    /**
     * Create an IQ stanza to set the server's current archiving preference
     *
     * @param defaultType current archiving preference
     */
    public MamPrefsIQ(MamDefaultType defaultType) {
        super("prefs", "urn:xmpp:mam:0");
        // Passing null here sends a set with no default attribute.
        setType(Type.set);
        this.defaultType = defaultType;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // The attribute must be added before rightAngleBracket, which closes the opening tag.
        if (defaultType != null) {
            // Sent as the enum constant's toString text.
            xml.attribute("default", defaultType.toString());
        }
        xml.rightAngleBracket();
        return xml;
    }
}
