package com.ba.mobile.android.primo.messaging.xmpp.packet;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import com.ba.mobile.android.primo.messaging.xmpp.blocking.BlockedItem;
import org.jivesoftware.smack.packet.IQ;

/**
 * IQ packet to unblock items
 *
 */
public class UnblockIQ extends IQ {

    private final List<BlockedItem> items = new LinkedList<BlockedItem>();

    /**
     * Create an IQ stanza to unblock
     */
    public UnblockIQ() {
        super("unblock", "urn:xmpp:blocking");
        setType(Type.set);
    }

    /**
     * Adds an BlockedItem
     *
     */
    public void addItem(final BlockedItem item) {
        items.add(item);
    }

    /**
     * Returns an unmodifiable collection of BlockedItems for this IQ.
     *
     * @return an unmodifiable collection of BlockedItems.
     */
    public List<BlockedItem> getItems() {
        return Collections.unmodifiableList(items);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        for (final BlockedItem item : items) {
            xml.append(item.toXML());
        }
        return xml;
    }

}
