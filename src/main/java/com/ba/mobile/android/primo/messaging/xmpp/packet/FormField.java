/*
 * Describes one field of a data form, written inside DataFormElement. The constructor stores the
 * value in the name/value map of DefaultExtensionElement, and toXML writes each entry as a child
 * element, so a field carries one value child.
 */
package com.ba.mobile.android.primo.messaging.xmpp.packet;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class FormField extends DefaultExtensionElement {

    private String value;
    private String var;
    private String type;

    public FormField(String type, String variable, final String value) {
        super("field", null);
        // This map entry is what toXML emits; the value field only keeps a copy.
        setValue("value", value);
        this.value = value;
        this.type = type;
        this.var = variable;
    }

    public String getType() {
        return type;
    }

    public String getVar() {
        return var;
    }

    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        // var is written with attribute, while type uses optAttribute and is left out when null,
        // e.g. type null, var "start" gives a field element with only var.
        xml.halfOpenElement("field").attribute("var", getVar());
        xml.optAttribute("type", getType());
        xml.rightAngleBracket();
        // With the single entry from the constructor, this writes one value element holding the
        // given value.
        for (final String element : getNames()) {
            xml.element(element, getValue(element));
        }
        xml.closeElement("field");
        return xml;
    }

    public String getElementName() {
        return "field";
    }

    public String getNamespace() {
        return null;
    }
}
