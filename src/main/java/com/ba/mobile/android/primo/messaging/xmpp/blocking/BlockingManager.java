/*
 * One manager per connection, kept in a weak map. blockedItems is the local copy of blocked JIDs:
 * a full request replaces it, the server's block and unblock pushes change it, and the client's
 * own block and unblock calls change it only once the server answers. After every change a copy
 * goes to ContactCache, so the cache never holds the live list. All changes happen under the
 * list's lock, since pushes arrive on Smack's threads while calls come from the app's.
 */
package com.ba.mobile.android.primo.messaging.xmpp.blocking;

import android.util.Log;

import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.contacts.ContactCache;
import com.ba.mobile.android.primo.messaging.xmpp.packet.BlockIQ;
import com.ba.mobile.android.primo.messaging.xmpp.packet.BlocklistIQ;
import com.ba.mobile.android.primo.messaging.xmpp.packet.UnblockIQ;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;

/**
 * Blocking command (XEP-0191) for one connection: reads the block list from the server, blocks
 * and unblocks JIDs, and follows the block and unblock pushes of the server. The blocked users
 * are kept in ContactCache.
 */
public class BlockingManager extends Manager {
    private static final String TAG = "g";
    private static final String NAMESPACE = "urn:xmpp:blocking";

    /**
     * Weak keys, so this map does not itself keep a closed connection alive.
     */
    private static final Map<XMPPConnection, BlockingManager> INSTANCES = new WeakHashMap<XMPPConnection, BlockingManager>();

    private final List<BlockedItem> blockedItems = new ArrayList<BlockedItem>();

    /**
     * Synchronized on the class, so two threads asking for the same connection get one manager and
     * its push handlers are registered only once.
     */
    public static synchronized BlockingManager getInstanceFor(XMPPConnection connection) {
        BlockingManager blockingManager = INSTANCES.get(connection);
        if (blockingManager == null) {
            blockingManager = new BlockingManager(connection);
            INSTANCES.put(connection, blockingManager);
        }
        return blockingManager;
    }

    private BlockingManager(XMPPConnection connection) {
        super(connection);

        // Block push from the server
        connection.registerIQRequestHandler(new AbstractIqRequestHandler("block", NAMESPACE, IQ.Type.set, IQRequestHandler.Mode.async) {
            @Override
            public IQ handleIQRequest(IQ iqRequest) {
                // Mode.async runs this off Smack's reading thread, so it can meet calls from other
                // threads; addBlocked's lock covers that. The cast assumes the block element was
                // parsed into a BlockIQ, and the empty result acknowledges the push.
                BlockIQ blockIQ = (BlockIQ) iqRequest;
                addBlocked(blockIQ.getItems());
                return IQ.createResultIQ(iqRequest);
            }
        });

        // Unblock push from the server, an empty unblock removes every item
        connection.registerIQRequestHandler(new AbstractIqRequestHandler("unblock", NAMESPACE, IQ.Type.set, IQRequestHandler.Mode.async) {
            @Override
            public IQ handleIQRequest(IQ iqRequest) {
                UnblockIQ unblockIQ = (UnblockIQ) iqRequest;
                removeBlocked(unblockIQ.getItems());
                return IQ.createResultIQ(iqRequest);
            }
        });
    }

    /**
     * Asks service discovery for the server's features; it may wait on a network answer and throws
     * on no reply or an error reply.
     */
    public boolean isSupportedByServer() throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        return ServiceDiscoveryManager.getInstanceFor(connection()).serverSupportsFeature(NAMESPACE);
    }

    /**
     * Blocks the calling thread until the server answers; nextResultOrThrow throws on a timeout or
     * an error reply, leaving the local list as it was. On success the local list is replaced
     * wholesale, so entries added by earlier pushes are dropped if the server no longer lists
     * them.
     */
    public List<BlockedItem> requestBlockListFromServer() throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        BlockList blockList = connection().createPacketCollectorAndSend(new BlocklistIQ()).nextResultOrThrow();
        synchronized (blockedItems) {
            blockedItems.clear();
            blockedItems.addAll(blockList.getItems());
            // Copied inside the lock so the cache gets a consistent snapshot.
            ContactCache.getInstance().updateBlockedUsers(new ArrayList<BlockedItem>(blockedItems));
        }
        // Returns the server's read-only list, not the local one.
        return blockList.getItems();
    }

    /**
     * Returns at once; the JID enters the local list only when the result callback runs. The reply
     * is an empty result, so the sent IQ's own items are used, and without a connection the
     * request is only logged.
     */
    public void blockJid(String jid) {
        final BlockIQ blockIQ = new BlockIQ();
        blockIQ.addItem(new BlockedItem(jid));
        send(blockIQ, new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {
                addBlocked(blockIQ.getItems());
            }
        });
    }

    public void unBlockJid(String jid) {
        final UnblockIQ unblockIQ = new UnblockIQ();
        unblockIQ.addItem(new BlockedItem(jid));
        send(unblockIQ, new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {
                removeBlocked(unblockIQ.getItems());
            }
        });
    }

    /**
     * An unblock with no items asks the server to unblock everyone; on the result the empty item
     * list makes removeBlocked clear the local list.
     */
    public void unBlockAll() {
        final UnblockIQ unblockIQ = new UnblockIQ();
        send(unblockIQ, new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {
                removeBlocked(unblockIQ.getItems());
            }
        });
    }

    /**
     * Uses Smack's callback form, so this never waits; a NotConnectedException is logged and not
     * rethrown, and the listener then never runs.
     */
    private void send(IQ iq, StanzaListener onResult) {
        try {
            connection().sendIqWithResponseCallback(iq, onResult);
        } catch (SmackException.NotConnectedException e) {
            LogManager.getInstance().logWithCodeError(1, -3, TAG, "send " + iq.getChildElementName(), e);
        }
    }

    /**
     * Adds only JIDs not yet present, compared ignoring case: blocking USER@host after user@host
     * adds nothing. A fresh copy still goes to ContactCache even when nothing changed.
     */
    private void addBlocked(List<BlockedItem> items) {
        synchronized (blockedItems) {
            for (BlockedItem item : items) {
                if (!containsJid(item.getEntityID())) {
                    blockedItems.add(item);
                }
            }
            ContactCache.getInstance().updateBlockedUsers(new ArrayList<BlockedItem>(blockedItems));
        }
        LogManager.getInstance().logEntry(Log.DEBUG, -3, TAG, "blocked items: " + blockedItems.size());
    }

    private void removeBlocked(List<BlockedItem> items) {
        synchronized (blockedItems) {
            // An empty request list means clear all, which covers both the server's unblock-all
            // push and unBlockAll.
            if (items.isEmpty()) {
                blockedItems.clear();
            } else {
                for (BlockedItem item : items) {
                    // Runs backwards so removing position i does not skip the item that moves into
                    // it, and every case-insensitive match goes; unblocking [b] from [a, B, c]
                    // leaves [a, c].
                    for (int i = blockedItems.size() - 1; i >= 0; i--) {
                        if (blockedItems.get(i).getEntityID().equalsIgnoreCase(item.getEntityID())) {
                            blockedItems.remove(i);
                        }
                    }
                }
            }
            ContactCache.getInstance().updateBlockedUsers(new ArrayList<BlockedItem>(blockedItems));
        }
        LogManager.getInstance().logEntry(Log.DEBUG, -3, TAG, "blocked items: " + blockedItems.size());
    }

    /**
     * Linear case-insensitive scan; callers must hold the blockedItems lock, as addBlocked does.
     */
    private boolean containsJid(String jid) {
        for (BlockedItem item : blockedItems) {
            if (item.getEntityID().equalsIgnoreCase(jid)) {
                return true;
            }
        }
        return false;
    }
}
