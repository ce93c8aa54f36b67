/*
 * Parses an "unblock" IQ into an UnblockIQ in the same way as the block parser. The jid is read at
 * each item start tag and a BlockedItem is added at each item end tag, until the closing "unblock"
 * tag. An unblock with no items yields an empty UnblockIQ.
 */
package com.ba.mobile.android.primo.messaging.xmpp.provider;

import com.ba.mobile.android.primo.messaging.xmpp.blocking.BlockedItem;
import com.ba.mobile.android.primo.messaging.xmpp.packet.UnblockIQ;

import java.io.IOException;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UnblockProvider extends IQProvider<UnblockIQ> {
    /**
     * Log tag borrowed from BlockProvider's simple name, so entries from this class carry that
     * name.
     */
    private static final String TAG = BlockProvider.class.getSimpleName();

    @Override
    public UnblockIQ parse(XmlPullParser xmlPullParser, int i) throws IOException, XmlPullParserException {
        UnblockIQ unblock = new UnblockIQ();
        boolean done = false;
        // Carries the latest item's jid, or null when that item lacks the attribute.
        String jid = "";
        while(!done) {
            int eventType = xmlPullParser.next();
            if (eventType == XmlPullParser.START_TAG && "item".equals(xmlPullParser.getName())) {
                jid = xmlPullParser.getAttributeValue("", "jid");
            }
            else if (eventType == XmlPullParser.END_TAG && "item".equals(xmlPullParser.getName())) {
                // One BlockedItem per closing item tag, added in document order.
                unblock.addItem(new BlockedItem(jid));
            }
            else if (eventType == XmlPullParser.END_TAG && "unblock".equals(xmlPullParser.getName())) { done = true; }
        }
        return unblock;
    }
}
