/*
 * Builds a DisplayedExtension from the current start tag without moving the parser, so its sender
 * and meSent flag keep their defaults.
 */
package com.ba.mobile.android.primo.messaging.xmpp.provider;

import com.ba.mobile.android.primo.messaging.xmpp.extension.DisplayedExtension;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

/*
 * Reads the id attribute of a chat marker "displayed" element.
 */
public class DisplayedProvider extends ExtensionElementProvider<DisplayedExtension> {

    @Override
    public DisplayedExtension parse(XmlPullParser parser, int depth){
        // The attribute is looked up with an empty namespace. A missing id gives null, which later
        // leaves the id out when serialized.
        String id = parser.getAttributeValue("", "id");

        return new DisplayedExtension(id);
    }

}
