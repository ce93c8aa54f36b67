/*
 * Parses a "block" IQ into a BlockIQ. Each item's jid attribute is captured at its start tag and
 * turned into a BlockedItem at its end tag. Reading stops at the closing "block" tag. A block with
 * no items yields an empty BlockIQ.
 */
package com.ba.mobile.android.primo.messaging.xmpp.provider;

import java.io.IOException;

import com.ba.mobile.android.primo.messaging.xmpp.blocking.BlockedItem;
import com.ba.mobile.android.primo.messaging.xmpp.packet.BlockIQ;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BlockProvider extends IQProvider<BlockIQ> {
    private static final String TAG = "a";

    @Override
    public BlockIQ parse(XmlPullParser xmlPullParser, int i) throws IOException, XmlPullParserException {
        BlockIQ block = new BlockIQ();
        boolean done = false;
        // Holds the jid of the item currently open; it is overwritten at every item start tag.
        String jid = "";
        while(!done) {
            int eventType = xmlPullParser.next();
            if (eventType == XmlPullParser.START_TAG && "item".equals(xmlPullParser.getName())) {
                // getAttributeValue returns null when the attribute is absent, so such an item is
                // added with a null jid.
                jid = xmlPullParser.getAttributeValue("", "jid");
            }
            else if (eventType == XmlPullParser.END_TAG && "item".equals(xmlPullParser.getName())) {
                // Adding at the end tag means every item is recorded exactly once, whether it is
                // written self-closing or with a separate close tag.
                block.addItem(new BlockedItem(jid));
            }
            else if (eventType == XmlPullParser.END_TAG && "block".equals(xmlPullParser.getName())) { done = true; }
        }
        return block;
    }
}
