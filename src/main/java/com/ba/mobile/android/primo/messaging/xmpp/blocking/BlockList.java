/*
 * Collects items from outside through addItem and writes them as children of the blocklist element
 * in the urn:xmpp:blocking namespace.
 */
package com.ba.mobile.android.primo.messaging.xmpp.blocking;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * The block list the server returns for a blocklist request.
 */
public class BlockList extends IQ {

    /**
     * Keeps insertion order and allows duplicates; getItems hands out a read-only view, so only
     * addItem changes the list.
     */
    private final List<BlockedItem> items = new LinkedList<BlockedItem>();

    public BlockList() {
        super("blocklist", "urn:xmpp:blocking");
    }

    public void addItem(final BlockedItem item) {
        items.add(item);
    }

    public List<BlockedItem> getItems() {
        return Collections.unmodifiableList(items);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the opening tag before the items, so an empty list still gives an open and close
        // tag pair rather than a self-closed element.
        xml.rightAngleBracket();
        for (final BlockedItem item : items) {
            xml.append(item.toXML());
        }
        return xml;
    }
}
