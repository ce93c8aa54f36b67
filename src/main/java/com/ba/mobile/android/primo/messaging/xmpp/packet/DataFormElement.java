/*
 * Builds a data form element in the jabber:x:data namespace, used as the form child of MamQueryIQ.
 * toXML writes the optional type attribute and then the XML of each FormField in list order. A
 * null or empty list gives an element with no children.
 */
package com.ba.mobile.android.primo.messaging.xmpp.packet;

import java.util.List;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class DataFormElement extends DefaultExtensionElement {
    private String type;
    private List<FormField> fieldList = null;

    public DataFormElement(String type, List<FormField> fieldList) {
        super("x", "jabber:x:data");
        this.type = type;
        this.fieldList = fieldList;
    }

    public String getType() {
        return type;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement("x").xmlnsAttribute("jabber:x:data");
        // optAttribute leaves out the type attribute when type is null.
        xml.optAttribute("type", getType());
        xml.rightAngleBracket();
        if (fieldList != null && !fieldList.isEmpty()) {
            for (FormField field : fieldList) {
                xml.append(field.toXML());
            }
        }
        xml.closeElement("x");
        return xml;
    }

    public String getElementName() {
        return "x";
    }

    public String getNamespace() {
        return "jabber:x:data";
    }
}
