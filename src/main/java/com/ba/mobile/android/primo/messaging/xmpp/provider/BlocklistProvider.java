/*
 * Builds a BlockList from the blocklist IQ. Each item's jid is taken at its start tag and stored
 * as a BlockedItem when the item closes. An empty blocklist returns an empty BlockList.
 */
package com.ba.mobile.android.primo.messaging.xmpp.provider;

import java.io.IOException;

import com.ba.mobile.android.primo.messaging.xmpp.blocking.BlockList;
import com.ba.mobile.android.primo.messaging.xmpp.blocking.BlockedItem;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser for the blocklist IQ: collects the JID of every item until the closing blocklist tag.
 */
public class BlocklistProvider extends IQProvider<BlockList> {
    private static final String TAG = "b";

    @Override
    public BlockList parse(XmlPullParser xmlPullParser, int i) throws IOException, XmlPullParserException {
        BlockList block = new BlockList();
        boolean done = false;
        // Reset only by the next item start tag; a missing jid attribute makes this null for that
        // item.
        String jid = "";
        while(!done) {
            // Events other than item start/end tags and the final blocklist end tag fall through
            // all branches and are skipped.
            int eventType = xmlPullParser.next();
            if (eventType == XmlPullParser.START_TAG && "item".equals(xmlPullParser.getName())) {
                jid = xmlPullParser.getAttributeValue("", "jid");
            }
            else if (eventType == XmlPullParser.END_TAG && "item".equals(xmlPullParser.getName())) {
                // Items are added in document order, one per closing item tag.
                block.addItem(new BlockedItem(jid));
            }
            else if (eventType == XmlPullParser.END_TAG && "blocklist".equals(xmlPullParser.getName())) { done = true; }
        }
        return block;
    }
}
