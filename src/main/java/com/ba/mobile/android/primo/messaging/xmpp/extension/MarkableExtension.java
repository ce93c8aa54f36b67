/*
 * Empty chat-markers "markable" element in the "urn:xmpp:chat-markers:0" namespace, with no
 * attributes or values.
 */
package com.ba.mobile.android.primo.messaging.xmpp.extension;

import org.jivesoftware.smack.packet.DefaultExtensionElement;

public class MarkableExtension extends DefaultExtensionElement{

    public MarkableExtension ()
    {
        super("markable", "urn:xmpp:chat-markers:0");
    }
}
