package com.ba.mobile.android.primo.messaging.xmpp.packet;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import com.ba.mobile.android.primo.messaging.xmpp.blocking.BlockedItem;
import org.jivesoftware.smack.packet.IQ;

/**
 * IQ packet to block items
 *
 */
public class BlockIQ extends IQ {

    /**
     * Kept in insertion order; duplicates are not filtered, so the same item added twice is sent
     * twice.
     */
    private final List<BlockedItem> items = new LinkedList<BlockedItem>();

    /**
     * Create an IQ stanza to block
     */
    public BlockIQ() {
        // Type set with a block child in urn:xmpp:blocking; with no items an empty block element
        // is sent.
        super("block", "urn:xmpp:blocking");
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
        // Closes the opening tag first so the items are written inside the block element.
        xml.rightAngleBracket();
        for (final BlockedItem item : items) {
            xml.append(item.toXML());
        }
        return xml;
    }

}
