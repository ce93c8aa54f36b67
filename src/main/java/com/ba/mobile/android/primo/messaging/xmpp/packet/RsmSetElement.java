package com.ba.mobile.android.primo.messaging.xmpp.packet;

import org.jivesoftware.smack.packet.DefaultExtensionElement;

public class RsmSetElement extends DefaultExtensionElement {
    private Integer max;
    private String before;

    public RsmSetElement(Integer max, String before) {
        super("set", "http://jabber.org/protocol/rsm");
        this.before = before;
        this.max = max;

        // Only non-null arguments become child elements, e.g. max 50 and before null give a set
        // with only a max child of "50".
        if (max != null) {
            setValue("max", max.toString());
        }
        if (before != null) {
            setValue("before", before);
        }
    }

    public Integer getMax() {
        return max;
    }

    public String getElementName() {
        return "set";
    }

    public String getNamespace() {
        return "http://jabber.org/protocol/rsm";
    }
}
