/*
 * Models the chat-markers "displayed" element, which carries the id of the message being
 * acknowledged. Only the id reaches the XML. The sender and the meSent flag are kept on the object
 * and never serialized.
 */
package com.ba.mobile.android.primo.messaging.xmpp.extension;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class DisplayedExtension extends DefaultExtensionElement{

    /**
     * Null until the constructor sets it; DisplayedProvider passes the raw attribute value, which
     * may itself be null.
     */
    private String id = null;
    private String from = null;
    /**
     * Defaults to false and changes only through setMeSent.
     */
    private boolean meSent = false;

    public DisplayedExtension (String id) {
        super("displayed", "urn:xmpp:chat-markers:0");
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public boolean isMeSent() {
        return meSent;
    }

    public void setMeSent(boolean meSent) {
        this.meSent = meSent;
    }

    /**
     * Overriding toXML means values stored through setValue are not written. The output is an
     * opening tag carrying the namespace and an optional id, then an immediate closing tag.
     */
    @Override
    public XmlStringBuilder toXML(){
        XmlStringBuilder xml = new XmlStringBuilder(this);

        // optAttribute leaves the attribute out entirely when id is null, instead of writing an
        // empty value.
        xml.optAttribute("id", id);

        xml.rightAngleBracket();
        xml.closeElement(this);
        return xml;
    }

    @Override
    public String getElementName() {
        return "displayed";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:chat-markers:0";
    }
}
