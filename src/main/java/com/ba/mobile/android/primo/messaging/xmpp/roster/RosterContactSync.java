/*
 * Keeps the stored contact list in step with the XMPP roster and routes incoming presence stanzas
 * to SipPresenceManager. Presence packets and the roster callbacks (entriesAdded, entriesUpdated,
 * entriesDeleted, rosterLoaded) each post their work to ThreadManager's presence handler, so
 * roster reads and database lookups run there rather than on the caller's thread. Each roster
 * entry is classed by subscription type and status: "both", "to", or "none"/"from" with a pending
 * subscription mean the user should be kept. Contact changes are never written here directly; they
 * are wrapped in ServerMessage objects tagged "roster_add", "roster_adds" or "roster_upd" and
 * handed to MessageTaskManager.
 */
package com.ba.mobile.android.primo.messaging.xmpp.roster;

import com.ba.mobile.android.primo.ThreadManager;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.account.MessageTaskManager;
import com.ba.mobile.android.primo.account.SipPresenceManager;
import com.ba.mobile.android.primo.api.account2.ContactRef;
import com.ba.mobile.android.primo.api.server.message.ContactUpdateBody;
import com.ba.mobile.android.primo.api.server.message.ContactUpdateRequest;
import com.ba.mobile.android.primo.api.server.message.ServerMessage;
import com.ba.mobile.android.primo.contacts.model.Contact;
import com.ba.mobile.android.primo.database.PrimoDatabase;
import com.ba.mobile.android.primo.messaging.xmpp.RosterCallback;
import com.ba.mobile.android.primo.messaging.xmpp.connection.SmackConnection;
import com.ba.mobile.android.primo.messaging.xmpp.handler.XmppMessageHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.packet.RosterPacket;

/**
 * Single shared instance. It implements StanzaListener, so presence stanzas arrive through
 * processPacket, while the roster methods are plain public entry points whose names match Smack's
 * roster listener callbacks without this class declaring that interface.
 */
public class RosterContactSync implements StanzaListener {
    /**
     * Passed as the tag on every log line this class writes.
     */
    private static final String TAG = "a";
    private static RosterContactSync instance;

    private RosterContactSync() {
    }

    /**
     * Lazily creates the instance; being synchronized, two threads calling at once cannot each
     * create one.
     */
    public static synchronized RosterContactSync getInstance() {
        if (instance == null) {
            instance = new RosterContactSync();
        }
        return instance;
    }

    @Override
    public void processPacket(final Stanza packet) {
        // Login is checked on the calling thread before posting, so packets that arrive while
        // logged out are dropped without queuing any work.
        if (AccountManager2.getInstance().isLoggedIn()) {
            ThreadManager.getInstance().getPresenceHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (packet != null) {
                        // Stanzas other than Presence are ignored.
                        if (packet instanceof Presence) {
                            Presence presence = (Presence) packet;
                            String primoUsername = XmppMessageHandler.getInstance().getPrimoUsernameFromJID(presence.getFrom());
                            // A presence whose sender maps to the logged-in user's own username
                            // updates the user's own SIP presence. Anything else goes to
                            // onRosterPresence, including a sender that maps to null.
                            if (primoUsername != null && primoUsername.equals(AccountManager2.getInstance().getUsername2())) {
                                SipPresenceManager.getInstance().updateUserSipPresence(presence);
                            } else {
                                SipPresenceManager.getInstance().onRosterPresence(presence, primoUsername);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Fetches the roster through an asynchronous callback, reloads it from the server, then
     * collects the usernames that qualify and sends them as one batch.
     */
    public void entriesAdded(final Collection<String> addresses) {
        log("entriesAdded " + addresses.toString());
        ThreadManager.getInstance().getPresenceHandler().post(new Runnable() {
            @Override
            public void run() {
                SmackConnection.getInstance().getRoster(new RosterCallback() {
                    @Override
                    public void onRoster(Roster roster) {
                        List<String> usersToAdd = new ArrayList<>();
                        if (roster != null) {
                            // A failed reload is only printed; the loop below still reads the
                            // roster as it currently stands.
                            try {
                                roster.reloadAndWait();
                            } catch (SmackException.NotLoggedInException e) {
                                e.printStackTrace();
                            } catch (SmackException.NotConnectedException e) {
                                e.printStackTrace();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            for (String address : addresses) {
                                RosterEntry rosterEntry = roster.getEntry(address);
                                if (rosterEntry != null) {
                                    log("entriesAdded :" + rosterEntry.toString() + " type= " + rosterEntry.getType() + "  status = " + rosterEntry.getStatus());
                                    String primoUserName = XmppMessageHandler.getInstance().getPrimoUsernameFromJID(rosterEntry.getUser());
                                    // Example: a "from" entry with status SUBSCRIPTION_PENDING is
                                    // collected, while a "from" entry without it is skipped. This
                                    // path only adds and never removes, unlike entriesUpdated.
                                    switch (rosterEntry.getType()) {
                                        case both:
                                            usersToAdd.add(primoUserName);
                                            break;
                                        case none:
                                        case from:
                                            if (rosterEntry.getStatus() != null && rosterEntry.getStatus() == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING) {
                                                usersToAdd.add(primoUserName);
                                            }
                                            break;
                                        case to:
                                            usersToAdd.add(primoUserName);
                                            break;
                                        case remove:
                                            break;
                                    }
                                }
                            }
                        }
                        // addPrimoContacts drops users already stored, so only one message is sent
                        // for all the new ones, or none at all.
                        if (!usersToAdd.isEmpty()) {
                            addPrimoContacts(usersToAdd);

                        }
                    }
                });
            }
        });
    }

    /**
     * Unlike entriesAdded, each address is handled on its own, and an update can either add or
     * remove a contact.
     */
    public void entriesUpdated(final Collection<String> addresses) {
        log("entriesUpdated " + addresses.toString());
        ThreadManager.getInstance().getPresenceHandler().post(new Runnable() {
            @Override
            public void run() {
                SmackConnection.getInstance().getRoster(new RosterCallback() {
                    @Override
                    public void onRoster(Roster roster) {
                        if (roster != null) {
                            try {
                                roster.reloadAndWait();
                            } catch (SmackException.NotLoggedInException e) {
                                e.printStackTrace();
                            } catch (SmackException.NotConnectedException e) {
                                e.printStackTrace();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            for (String address : addresses) {
                                RosterEntry rosterEntry = roster.getEntry(address);
                                // The username comes from the address itself rather than the
                                // entry, so it is still available when the entry is gone.
                                String primoUserName = XmppMessageHandler.getInstance().getPrimoUsernameFromJID(address);
                                if (rosterEntry != null) {
                                    log("entriesUpdated :" + rosterEntry.toString() + " type= " + rosterEntry.getType() + "  status = " + rosterEntry.getStatus());
                                    addRemoveContact(rosterEntry);
                                } else {
                                    // An address that has no roster entry after the reload is
                                    // treated as removed from the roster.
                                    removePrimoContact(primoUserName);
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Single-user add used by addRemoveContact. The lookup by username (id passed as null) means
     * an already stored contact produces no message, so repeated updates for the same user do not
     * queue duplicates.
     */
    private void addPrimoContact(String userName) {
        log("addPrimoContact :" + userName);
        com.ba.mobile.android.primo.contacts.Contact contact = PrimoDatabase.getInstance().getPrimoContactByIdOrUsername(null, userName);
        if (contact == null) {
            log("addPrimoContact :" + userName + " USER NOT EXIST WE WILL ADD");

            ContactRef account_new = new ContactRef(userName, null);
            ServerMessage mes = new ServerMessage(account_new);
            mes.getData().setH("roster_add");
            MessageTaskManager.getInstance().processServerMessage(mes, false);
        }
    }

    /**
     * Batch form of addPrimoContact. Example: for [a, b, c] where only b is stored, one
     * "roster_adds" message carries [a, c]; if all three are stored, nothing is sent.
     */
    private void addPrimoContacts(List<String> userNamesList) {
        List<String> userNames = new ArrayList<>();
        for (String userName : userNamesList) {
            log("AddPrimoContacts :" + userName);
            com.ba.mobile.android.primo.contacts.Contact contact = PrimoDatabase.getInstance().getPrimoContactByIdOrUsername(null, userName);
            if (contact == null) {
                userNames.add(userName);
                log("AddPrimoContacts :" + userName + " USER NOT EXIST WE WILL ADD");
            }
        }
        if (!userNames.isEmpty()) {

            ServerMessage mes = new ServerMessage(userNames, "roster_adds");
            mes.getData().setH("roster_adds");
            MessageTaskManager.getInstance().processServerMessage(mes, false);
        }
    }

    /**
     * Queues a "roster_upd" request built from the stored contact's co value and user name, with
     * setSendToServer(false). Nothing is sent when the user is not stored.
     */
    private void updatePrimoContact(String userName) {
        log("updatePrimoContact :" + userName);
        com.ba.mobile.android.primo.contacts.Contact contact = PrimoDatabase.getInstance().getPrimoContactByIdOrUsername(null, userName);
        if (contact != null) {
            log("updatePrimoContact :" + userName + " UPDATE PRIMO CONTACT DETAILS");

            ContactUpdateRequest contactUpdate = new ContactUpdateRequest();
            contactUpdate.setH("roster_upd");
            ContactUpdateBody body = new ContactUpdateBody();
            body.setCo(contact.getCo());
            body.setCn(contact.getUserName());
            body.setSendToServer(false);
            contactUpdate.setB(body);
            ServerMessage mes = new ServerMessage(contactUpdate);
            MessageTaskManager.getInstance().processServerMessage(mes, false);
        }
    }

    /**
     * Builds the same "roster_upd" request as updatePrimoContact, with the action set to
     * "remove_contact". A user with no stored contact sends nothing, so removing the same user
     * twice queues only what the database still holds.
     */
    private void removePrimoContact(String userName) {
        log("removePrimoContact :" + userName);
        com.ba.mobile.android.primo.contacts.Contact contact = PrimoDatabase.getInstance().getPrimoContactByIdOrUsername(null, userName);
        if (contact != null) {
            log("removePrimoContact :" + userName + " USER EXIST WE WILL REMOVE");

            ContactUpdateRequest contactUpdate = new ContactUpdateRequest();
            contactUpdate.setH("roster_upd");

            ContactUpdateBody body = new ContactUpdateBody();
            body.setCo(contact.getCo());
            body.setCn(contact.getUserName());
            body.setSendToServer(false);
            // This action is what tells the request to delete the contact rather than just update
            // it.
            body.setAction("remove_contact");
            contactUpdate.setB(body);
            ServerMessage mes = new ServerMessage(contactUpdate);
            MessageTaskManager.getInstance().processServerMessage(mes, false);
        }
    }

    /**
     * Does not consult the roster: every deleted address is mapped to a username and passed to
     * removePrimoContact.
     */
    public void entriesDeleted(final Collection<String> addresses) {
        ThreadManager.getInstance().getPresenceHandler().post(new Runnable() {
            @Override
            public void run() {
                for (String address : addresses) {
                    String primoUserName = XmppMessageHandler.getInstance().getPrimoUsernameFromJID(address);
                    log("entriesDeleted : " + address.toString() + "DELETE ");
                    removePrimoContact(primoUserName);
                }
            }
        });
    }

    /**
     * Entry point once the roster is available; all the work is deferred to the presence handler.
     */
    public void rosterLoaded(Roster roster) {
        log("onRosterLoaded ");
        synchronizedRosterAndDatabasePrimoContact(roster);
    }

    /**
     * Picks one of two paths. When no roster entry counts as an active subscription, the stored
     * device contacts are pushed into the roster. Otherwise a fresh roster is fetched and
     * reconciled with the database.
     */
    private void synchronizedRosterAndDatabasePrimoContact(final Roster roster) {
        ThreadManager.getInstance().getPresenceHandler().post(new Runnable() {
            @Override
            public void run() {
                if (roster != null) {
                    log("synchronizedRosterAndDatabasePrimoContact");
                    Set<RosterEntry> rosterEntries = roster.getEntries();
                    // See checkIfFirstWorkWithRoster; an empty roster also counts as the first
                    // time.
                    boolean isFirtsTime = checkIfFirstWorkWithRoster(rosterEntries);
                    if (isFirtsTime) {
                        // No active subscriptions yet: push the stored contacts into the roster
                        ArrayList<Contact> contacts = PrimoDatabase.getInstance().getPrimoContacts();
                        if (contacts != null && !contacts.isEmpty()) {
                            for (Contact contact : contacts) {
                                // Only device contacts are pushed. The device id is used as the
                                // username to build the JID, and an update request is queued for
                                // each pushed contact.
                                if (contact.isDeviceContact()) {
                                    SmackConnection.getInstance().sendEntityToRoster(XmppMessageHandler.getInstance().getJIDForPrimoUsername(contact.getDeviceId()), contact.getDisplayName(), true);
                                    updatePrimoContact(contact.getDeviceId());
                                    log("synchronizedRosterAndDatabasePrimoContact : ADD TO ROSTER" + contact.getDeviceId() + " update contact details");
                                }
                            }
                            // Reloads only after at least one stored contact was processed, so the
                            // roster reflects the entries just sent.
                            try {
                                roster.reloadAndWait();
                            } catch (SmackException.NotLoggedInException e) {
                                e.printStackTrace();
                            } catch (SmackException.NotConnectedException e) {
                                e.printStackTrace();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // The callback's roster parameter shadows the outer one, so reconciliation
                        // works on the roster returned by getRoster.
                        SmackConnection.getInstance().getRoster(new RosterCallback() {
                            @Override
                            public void onRoster(Roster roster) {
                                if (roster != null) {
                                    synchronizeRosterAndDatabase(roster);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Works in two passes. First, stored contacts with no matching roster entry are removed. Then
     * each entry is classed: qualifying users are collected for one batch add, and the rest are
     * removed.
     */
    private void synchronizeRosterAndDatabase(Roster roster) {
        Set<RosterEntry> rosterEntries = roster.getEntries();
        deleteContactFromDatabase(rosterEntries);
        List<String> usersToAdd = new ArrayList<>();
        if (rosterEntries != null && !rosterEntries.isEmpty()) {
            for (RosterEntry rosterEntry : rosterEntries) {
                if (rosterEntry != null) {
                    log("synchronizedRosterAndDatabasePrimoContact :" + rosterEntry.toString() + " type= " + rosterEntry.getType() + "  status = " + rosterEntry.getStatus());
                    String primoUserName = XmppMessageHandler.getInstance().getPrimoUsernameFromJID(rosterEntry.getUser());
                    switch (rosterEntry.getType()) {
                        case both:
                            usersToAdd.add(primoUserName);
                            break;
                        // A "none" entry without a pending subscription is removed from both the
                        // database and the roster. A "from" entry in the same state (next case) is
                        // removed only from the database, and its roster entry stays.
                        case none:
                            if (rosterEntry.getStatus() != null && rosterEntry.getStatus() == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING) {
                                usersToAdd.add(primoUserName);
                            } else {
                                removePrimoContact(primoUserName);
                                removeEntryFroRoster(roster, rosterEntry);
                            }
                            break;
                        case from:
                            if (rosterEntry.getStatus() != null && rosterEntry.getStatus() == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING) {
                                usersToAdd.add(primoUserName);
                            } else {
                                removePrimoContact(primoUserName);
                            }
                            break;
                        case to:
                            usersToAdd.add(primoUserName);
                            break;
                        // A "remove" entry is cleared from both sides, like an inactive "none"
                        // entry.
                        case remove:
                            removePrimoContact(primoUserName);
                            removeEntryFroRoster(roster, rosterEntry);
                            break;
                    }
                }
            }
        }
        if (!usersToAdd.isEmpty()) {
            addPrimoContacts(usersToAdd);
        }
    }

    /**
     * Any failure is only printed, so the reconcile loop that calls this continues with the
     * remaining entries.
     */
    public void removeEntryFroRoster(Roster roster, RosterEntry rosterEntry) {
        try {
            roster.removeEntry(rosterEntry);
        } catch (SmackException.NotLoggedInException e) {
            e.printStackTrace();
        } catch (SmackException.NoResponseException e) {
            e.printStackTrace();
        } catch (XMPPException.XMPPErrorException e) {
            e.printStackTrace();
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized on the singleton, so concurrent updates for different entries run one after
     * another. The classification matches synchronizeRosterAndDatabase, but each user gets its own
     * message, and roster entries are never removed here.
     */
    private synchronized void addRemoveContact(RosterEntry rosterEntry) {
        String primoUserName = XmppMessageHandler.getInstance().getPrimoUsernameFromJID(rosterEntry.getUser());
        switch (rosterEntry.getType()) {
            case both:
                addPrimoContact(primoUserName);
                break;
            case none:
                if (rosterEntry.getStatus() != null && rosterEntry.getStatus() == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING) {
                    addPrimoContact(primoUserName);
                } else {
                    removePrimoContact(primoUserName);
                }
                break;
            case from:
                if (rosterEntry.getStatus() != null && rosterEntry.getStatus() == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING) {
                    addPrimoContact(primoUserName);
                } else {
                    removePrimoContact(primoUserName);
                }
                break;
            case to:
                addPrimoContact(primoUserName);
                break;
            case remove:
                removePrimoContact(primoUserName);
                break;
        }
    }

    /**
     * Removes stored contacts that have no roster entry. For each stored contact, a JID is built
     * from its device id and compared case-insensitively with every entry's user; a contact that
     * matches none is removed.
     */
    private void deleteContactFromDatabase(Set<RosterEntry> rosterEntries) {
        if (rosterEntries != null && !rosterEntries.isEmpty()) {
            ArrayList<Contact> contacts = PrimoDatabase.getInstance().getPrimoContacts();
            if (contacts != null && !contacts.isEmpty()) {
                for (Contact contact : contacts) {

                    boolean isInRoster = false;
                    String userNameXmppJIQ = XmppMessageHandler.getInstance().getJIDForPrimoUsername(contact.getDeviceId());
                    for (RosterEntry rosterEntry : rosterEntries) {
                        // The inner loop keeps scanning after a match, but the result is the same
                        // as stopping at the first one.
                        if (userNameXmppJIQ.equalsIgnoreCase(rosterEntry.getUser())) {
                            isInRoster = true;
                        }

                    }
                    if (!isInRoster) {
                        removePrimoContact(contact.getDeviceId());
                    }

                }

            }

        } else {
            ArrayList<Contact> contacts = PrimoDatabase.getInstance().getPrimoContacts();
            if (contacts != null && !contacts.isEmpty()) {
                for (Contact contact : contacts) {
                    removePrimoContact(contact.getDeviceId());
                }
            }
        }
    }

    /**
     * Returns false at the first entry that counts as active: "both", "to", or "none"/"from" with
     * SUBSCRIPTION_PENDING. Example: a roster holding only one "from" entry with no pending status
     * returns true, so the stored contacts are pushed.
     */
    private boolean checkIfFirstWorkWithRoster(Set<RosterEntry> rosterEntries) {
        if (rosterEntries != null && !rosterEntries.isEmpty()) {
            for (RosterEntry rosterEntry : rosterEntries) {
                switch (rosterEntry.getType()) {
                    case both:
                        return false;
                    case none:
                        if (rosterEntry.getStatus() != null && rosterEntry.getStatus() == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING) {
                            return false;
                        }
                        break;
                    case from:
                        if (rosterEntry.getStatus() != null && rosterEntry.getStatus() == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING) {
                            return false;
                        }
                        break;
                    case to:
                        return false;
                    case remove:
                        break;
                }
            }
            return true;
        }
        // A null or empty set also counts as the first time.
        return true;
    }

    /**
     * Every message in this class goes through here with the same fixed level arguments and TAG.
     */
    private void log(String message) {
        LogManager.getInstance().logEntry(3, -3, TAG, message);
    }
}
