/*
 * Keeps a process-wide, in-memory cache of the user's contacts, loaded from PrimoDatabase, and
 * answers lookups by key, by phone number and by search text. A full reload runs on the
 * contact-manager handler thread. It rebuilds two hash indexes and three sorted lists, then asks
 * recents, voicemail and presence to catch up and sends a local broadcast so list adapters redraw.
 * Incremental calls (addContact, updateItem, removeItem) patch the same structures and send their
 * own broadcasts. Each list is guarded by its own monitor, the phone index shares the key index's
 * lock, and the load state is guarded by the instance itself.
 */
package com.ba.mobile.android.primo.contacts;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Patterns;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.ThreadManager;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.account.RecentsManager;
import com.ba.mobile.android.primo.account.SipPresenceManager;
import com.ba.mobile.android.primo.account.StartupHelper;
import com.ba.mobile.android.primo.account.VoiceMailManager;
import com.ba.mobile.android.primo.api.account2.IdentifiedContact;
import com.ba.mobile.android.primo.profile.ImageManager;
import com.ba.mobile.android.primo.messaging.xmpp.RosterCallback;
import com.ba.mobile.android.primo.messaging.xmpp.blocking.BlockedItem;
import com.ba.mobile.android.primo.messaging.xmpp.connection.SmackConnection;
import com.ba.mobile.android.primo.messaging.xmpp.handler.XmppMessageHandler;
import com.ba.mobile.android.primo.contacts.model.Contact;
import com.ba.mobile.android.primo.contacts.model.ContactHolder;
import com.ba.mobile.android.primo.prefs.FileManager;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.ba.mobile.android.primo.database.PrimoDatabase;
import com.ba.mobile.android.primo.util2.DateTimeUtils;
import com.ba.mobile.android.primo.util2.EmoticonUtils;
import com.ba.mobile.android.primo.util2.PhoneNumbers;
import com.ba.mobile.android.primo.util2.UnicodeEscapes;
import com.primo.mobile.android.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;

/**
 * A lazily created singleton; blocked usernames, vCard export and the presence refresh hang off
 * the same instance as the contact lists.
 */
public class ContactCache {

    private static final String logTag = ContactCache.class.getSimpleName();

    /**
     * Created by getInstance and dropped by reset, after which the next getInstance builds a fresh
     * cache.
     */
    private static ContactCache instance = null;

    private Context context;

    /**
     * Contacts read by getPrimoContacts, kept sorted by sortComparator and guarded by their own
     * monitor.
     */
    private final ArrayList<Contact> primoItems = new ArrayList<Contact>();
    
    /**
     * Maps Contact.getKey() to the contact; its monitor also guards itemsByContact.
     */
    private final HashMap<String, Contact> itemsByKey = new HashMap<String,Contact>();

    /**
     * Maps each phone-number string of a contact to that contact, plus kind-5 placeholders that
     * getItemByPhone caches for numbers no contact owns. It is guarded by itemsByKey's monitor,
     * not its own.
     */
    private final HashMap<String, Contact> itemsByContact = new HashMap<String,Contact>();

    /**
     * Union of primo and phone-book contacts, sorted by sortComparator; getAllItems hands out this
     * very list.
     */
    private final ArrayList<Contact> allItems = new ArrayList<Contact>();

    /**
     * Non-primo contacts, filled only while ContactSyncManager allows sync.
     */
    private final ArrayList<Contact> phoneBookItems = new ArrayList<Contact>();

    /**
     * Starts null until updateSortComparator runs; every path that sorts with it sets it first.
     */
    private Comparator<Contact> sortComparator;

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private int filterMode = 0;
    
    /**
     * Callback to fire when the running or queued reload ends. A newer non-null callback replaces
     * an older one, so only the latest gets onDone.
     */
    private StartupHelper.Callback pendingCallback;

    /**
     * Volatile so isLoaded can read it without a lock; it is false while a reload started with
     * firstLoad runs.
     */
    private volatile boolean loaded = false;

    /**
     * Usernames derived from blocking-list JIDs, guarded by their own monitor.
     */
    private final List<String> blockedUsernames = new ArrayList<String>();

    /**
     * True from reloadAll's start until its task finishes; read and written under the instance
     * lock.
     */
    private boolean loading = false;

    /**
     * Set when load is called during a reload, and folds any number of such calls into one extra
     * reload.
     */
    private boolean reloadPending = false;

    private ContactCache() {

        // The application context is taken once here and used for broadcasts and string resources.
        this.context = PrimoApplication.getInstance().getApplicationContext();

    }

    public static synchronized ContactCache getInstance() {

        // Returns null, and tries again on later calls, while the application has no context yet.
        if (instance == null) {

            if (PrimoApplication.getInstance().getApplicationContext() != null) {
                instance = new ContactCache();
            }
        }

        return instance;
    }

    public static void reset() {

        // The finally block drops the instance even if clearing throws, so the next getInstance
        // builds a new cache with an empty blocked list.
        try {

            clearCaches();

        } finally {

            instance = null;
        }
    }

    private static void clearCaches() {

        if (instance != null) {

            // clear all structures
            if (instance.primoItems != null) {
                instance.primoItems.clear();
            }
            if (instance.itemsByKey != null) {
                instance.itemsByKey.clear();
            }
            if (instance.allItems != null) {
                instance.allItems.clear();
            }
            if (instance.phoneBookItems != null) {
                instance.phoneBookItems.clear();
            }

            // Marks the cache unloaded so isLoaded reports false on this object from now on.
            instance.loaded = false;
        }
    }

    public int getFilterMode() {

        return filterMode;
    }

    public void setFilterMode(int value) {

        filterMode = value;
    }

    /**
     * Returns the live list. The lock covers only the read of the reference, so a caller that
     * iterates must hold allItems' monitor itself or use copyAllItems.
     */
    public synchronized ArrayList<Contact> getAllItems() {

        synchronized (allItems) {

            return allItems;
        }
    }

    /** A copy of all items, taken under the list's lock, for callers that iterate it. */
    public ArrayList<Contact> copyAllItems() {

        synchronized (allItems) {
            return new ArrayList<>(allItems);
        }
    }

    /**
     * Get single userItem by ID
     * 
     * @param key
     *            - The user ID
     * @return UserItem
     */
    public Contact getItemByKey(String key) {

        // Locks itemsByKey because reloadAll clears and refills it on the handler thread; between
        // those steps a key is briefly absent.
        synchronized (itemsByKey) {
            return itemsByKey != null ? itemsByKey.get(key) : null;
        }
    }

    public void clearItemState(String itemKey) {
        // Resets priority on the cached object only; nothing is written to the database here.
        Contact contact = getItemByKey(itemKey);
        if (contact != null) {
            contact.setPriority(0);
        }
    }

    /**
     * saves contact and fav flag
     * 
     * @param contact
     */
    public void saveContact(com.ba.mobile.android.primo.contacts.Contact contact) {
        // Writes only the favourite flag, keyed by username; a null username does nothing, and the
        // cache is not touched.
        if (contact != null) {

            String username = contact.getUserName();
            String flag = contact.getFa();
            if (username != null) {
                PrimoDatabase.getInstance().updatePrimoUserFavorite(username, flag);
            }
        }
    }
    
    public void setHistoryDisabled(String address, boolean historyDisabled) {
        
        // Only an item in the cache is updated; for an unknown address nothing is stored and only
        // a warning is logged.
        if (itemsByKey != null) {
            Contact userItem = getItemByKey(address);
            if (userItem != null) {
                // update contact in cache and in database if contact exists
                userItem.setDoNotKeepHistory(historyDisabled);
                // The database row is written from the cached object, so both hold the new flag
                // afterwards.
                PrimoDatabase.getInstance().updateUserStatus(userItem);
            } else {
                logWarning("keep history: userItem doesn't exist for " + address);
            }
        } else {
            logWarning("keep history: userItemHashMap is empty for " + address);
        }
    }
    
    public boolean isHistoryDisabled(String address) {
        // Prefers the cached item's flag and falls back to the database when the address is not
        // cached.
        if (itemsByKey != null) {
            Contact userItem = getItemByKey(address);
            if (userItem != null) {
                return userItem.isDoNotKeepHistory();
            } else {
                return PrimoDatabase.getInstance().isContactHistoryDisabled(address);
            }
        } else {
            return PrimoDatabase.getInstance().isContactHistoryDisabled(address);
        }
    }
    

    /**
     * Called when contacts needs to be reloaded. Loading in the background, always reload everything.
     */
    public synchronized void load(StartupHelper.Callback callback, final boolean firstLoad) {
        // A null callback keeps any callback already pending, so a background reload does not drop
        // a caller who is waiting for onDone.
        if (callback != null) {
            pendingCallback = callback;
        }
        // Example: three load calls arrive while a reload runs. The first sets reloadPending, and
        // the next two only store their callbacks, so exactly one more reload follows.
        if (!reloadPending) {
            if (!loading) {
                reloadAll(firstLoad);
            } else {
                // Already loading, so queue another reload
                reloadPending = true;
            }
        }
    }

    private void reloadAll(final boolean firstLoad) {
        // Set before posting, so a load call from another thread queues instead of starting a
        // second task; the caller, load, holds the instance lock.
        loading = true;
        ThreadManager.getInstance().getContactManagerHandler().post(new Runnable() {
            public void run() {
                logInfo("flashContactsCache -> overwrites all lists");

                // Only a first load clears loaded, so isLoaded stays true through later refreshes.
                if (firstLoad) {
                    loaded = false;
                }

                // Both indexes are emptied under one lock; until indexItems refills them,
                // getItemByKey and getItemByPhone find nothing.
                synchronized (itemsByKey) {
                    itemsByKey.clear();
                    itemsByContact.clear();
                }
                // Must run before indexItems, which sorts each list with this comparator.
                updateSortComparator();

                // This local shadows the field; the field is replaced from it below.
                ArrayList<Contact> primoItems = PrimoDatabase.getInstance().getPrimoContacts();
                // Primo contacts are indexed first, so a phone-book contact with the same number
                // string, indexed next, takes over that number in itemsByContact.
                indexItems(primoItems);

                ArrayList<Contact> phoneItems = new ArrayList<Contact>();
                // When sync is not allowed, phoneItems stays empty, which clears any phone-book
                // contacts from the lists below.
                if (ContactSyncManager.getInstance().isSyncAllowed()) {
                    phoneItems = PrimoDatabase.getInstance().getNonPrimoContacts();
                    indexItems(phoneItems);
                }
                
                // Each list is swapped under its own lock, so a reader may briefly see the new
                // primo list beside the old full list.
                synchronized (ContactCache.this.primoItems) {
                    ContactCache.this.primoItems.clear();
                    ContactCache.this.primoItems.addAll(primoItems);
                }

                synchronized (phoneBookItems) {
                    phoneBookItems.clear();
                    phoneBookItems.addAll(phoneItems);
                    Collections.sort(phoneBookItems, sortComparator);
                }

                // indexItems already sorted each half; the merged list is sorted again because the
                // two halves interleave.
                synchronized (allItems) {
                    allItems.clear();
                    allItems.addAll(primoItems);
                    allItems.addAll(phoneItems);
                    // Sort allItems here to make sure userItem list is always sorted
                    Collections.sort(allItems, sortComparator);
                }

                // Recents, voicemail and presence are refreshed only after every list has been
                // swapped.
                RecentsManager.getInstance().requestReload();

                VoiceMailManager.getInstance().resolveCallerNames();

                // Refresh presence on all contacts
                refreshPresence();

                // let adapters know the list is updated
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.onUserListReceived"));
                
                if (firstLoad) {
                    loaded = true;
                }

                // Fulfil the callback if it was supplied.
                StartupHelper.Callback callback;
                // The callback is taken and cleared under the lock but run outside it, so onDone
                // does not hold the cache monitor. A callback stored after this point is delivered
                // by the queued reload.
                synchronized (ContactCache.this) {
                    callback = pendingCallback;
                    pendingCallback = null;
                }
                if (callback != null) {
                    callback.onDone();
                }
                
                // Under load()'s lock, so a load() call from another thread either sees loading
                // cleared or queues the reload that is checked here.
                synchronized (ContactCache.this) {
                    // The queued reload reuses this run's firstLoad, not the value given to the
                    // load call that queued it. load re-enters the monitor held here and, with
                    // loading now false, starts the next reload at once.
                    loading = false;

                    // Check for finished or queued work
                    if (reloadPending) {
                        reloadPending = false;
                        load(null, firstLoad);
                    }
                }
            }
        });
    }

    /**
     * Add contacts from supplied list to local caches.
     * 
     * @param contacts
     *            the contacts to index
     */
    private void indexItems(ArrayList<Contact> contacts) {
        // Fill the 2 caches
        if (!contacts.isEmpty()) {

            // Sorts the caller's list in place. Within one list the last contact in sort order
            // wins a shared number in itemsByContact; an empty list is left untouched.
            Collections.sort(contacts, this.sortComparator);

            synchronized (itemsByKey) {
                for (Contact contact : contacts) {
                    if (contact != null) {

                        // userItemHashMap
                        itemsByKey.put(contact.getKey(), contact);

                        // userItemContactHashMap
                        List<String> numbers = contact.getPhoneNumbers();
                        if (numbers != null) {
                            for (String target : numbers) {
                                itemsByContact.put(target, contact);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Remove primo user from primoItems and itemsByKey. Also remove from allItems (all users & phone).
     * 
     * @param item
     *            the item to remove
     */
    public void removeItem(Contact item) {

        if (item == null) {
            return;
        }

        // remove from primoItems
        synchronized (primoItems) {
            // Matches on deviceId. The break right after remove ends the loop before the iterator
            // can throw ConcurrentModificationException, so only the first match is removed.
            for (Contact primoItem : primoItems) {
                if (primoItem.getDeviceId().equals(item.getDeviceId())) {
                    primoItems.remove(primoItem);
                    break;
                }
            }
        }

        // remove from userItemHashMap
        synchronized (itemsByKey) {
            if ((itemsByKey != null) && !itemsByKey.isEmpty()) {

                // Device contacts are keyed by deviceId here and other contacts by getKey.
                if (item.isDeviceContact())
                    itemsByKey.remove(item.getDeviceId());
                else
                    itemsByKey.remove(item.getKey());
            }
        }

        // remove from allItems
        synchronized (allItems) {
            for (Contact userItem : allItems) {
                if (item.getDeviceId().equals(userItem.getDeviceId())) {
                    allItems.remove(userItem);
                    break;
                }
            }
        }

        // a device contact that is linked to a server contact stays in the phone book cache as a server contact
        if (item.isDeviceContact() && item.getServerContact() != null) {

            // update Contact object
            item.setDeviceContact(null);
            // Kind 6 is the value getItemType reports for an item that is not a device contact.
            item.setKind(6);
            item.setPhoneNumbers(null);
            item.getPhoneNumbers();
            item.setNickname(null);

            // update caches

            synchronized (itemsByKey) {
                if (itemsByKey != null) {
                    // Re-keyed by getKey now that the item is no longer a device contact, so
                    // lookups by that key still find it.
                    itemsByKey.put(item.getKey(), item);
                }
            }

            synchronized (allItems) {
                // Appended without sorting; nothing in this method re-sorts allItems or
                // phoneBookItems.
                allItems.add(item);
            }

            synchronized (phoneBookItems) {
                phoneBookItems.add(item);
            }
        }

        // Runs for every removal, including an item that was re-added above.
        RecentsManager.getInstance().clearRecentContact(item.getAddress());

        // Two broadcasts go out: one for phone-book views and one for contact views.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.phoneBookLoaded"));
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.contactUpdate"));
    }

    /**
     * Reloads all contacts after a short delay; the reload marks the cache as loaded when it ends
     * (load only queues it).
     */
    public void scheduleRefresh() {

        // Runs on the contact-manager handler after 2000 ms. The preference is cleared as soon as
        // load returns, before the reload it starts has finished.
        Runnable refreshTask = new Runnable() {
            public void run() {
                load(null, true);
                UserPreferences.getInstance().setFirstTimeContactLoaded(false);
            }
        };

        ThreadManager.getInstance().getContactManagerHandler().postDelayed(refreshTask, 2000);
    }

    /**
     * Search Internal and Extra user List and return the userItem according to the contact identification
     * 
     * @param address
     *            - the user's phone number
     * @return userItem (if found else null)
     */
    public synchronized Contact getItemByPhone(String address) {

        // Example: the first call with an unknown number finds nothing in the index or the
        // database, caches a kind-5 placeholder and returns null. Later calls hit that placeholder
        // at the kind check and return null without querying the database.
        Contact result = null;

        // addresses containing letters are not looked up
        if (address != null && !address.matches(".*[a-zA-Z]+.*")) {

            // Any letter skips the lookup, so "bob" or "bob@host" returns null at once.
            try {

                synchronized (itemsByKey) {
                    // The raw address string is the key, so "+1 555" and "+1555" are separate
                    // entries.
                    result = itemsByContact.get(address);
                }

                // Three outcomes: a real contact is returned as is, a kind-5 placeholder becomes
                // null, and a missing entry goes to the database.
                if (result == null || result.getKind() != 5) {

                    // check DB if nothing found in cache
                    if (result == null) {
                        
                        // The database is searched with the fully cleaned number, but a hit is
                        // cached under the raw address.
                        String number = PhoneNumbers.cleanNumberFully(address);
                        String phoneContactId = PrimoDatabase.getInstance().findContactIdByPhone(number);
                        if (phoneContactId != null) {

                            // This number has been added elsewhere so add to local cache too.
                            result = getItemByKey(phoneContactId);
                            // If the id is not in itemsByKey, for example during a reload, nothing
                            // is cached and null is returned, so the next call queries the
                            // database again.
                            if (result != null) {
                                synchronized (itemsByKey) {
                                    itemsByContact.put(address, result);
                                }
                            }
                            
                        } else {

                            // Add a temporary item to cache, it will be parsed as an unknown contact and used as placeholder.
                            // Otherwise, db will be checked for each new message from the same unknown number
                            synchronized (itemsByKey) {
                                // A reload clears this placeholder, and addContact overwrites it
                                // when it indexes a contact under the same string.
                                itemsByContact.put(address, new Contact(5, ""));
                            }
                        }
                    }
                } else {
                    // placeholder of an unknown number
                    result = null;
                }

            } catch (ConcurrentModificationException ex) {
                // Failures are logged, and whatever was found so far, possibly null, is returned.
                logError("getUserItemByPhone - ConcurrentModificationException", ex);
            } catch (Exception ex) {
                logError("getUserItemByPhone", ex);
            }
        }

        return result;
    }

    /**
     * search primo local contacts for a matching company so that we get the primo contact for that local contact
     * 
     * @param contactId
     * @return
     */
    public Contact findItemByContact(String contactId) {
        // Returns the first match in allItems' sorted order, or null.
        if (contactId == null) {
            return null;
        }

        synchronized (allItems) {
            for (Contact userItem : allItems) {

                if (userItem != null) {
                    // if device contact check country code
                    if (userItem.isDeviceContact()) {
                        // A device contact matches when its country code equals contactId,
                        // ignoring case; if it does not match and has no server contact, it is
                        // skipped.
                        String deviceContactCoutry = userItem.getDeviceContact().getCountryCode();
                        if (deviceContactCoutry != null && deviceContactCoutry.equalsIgnoreCase(contactId)) {
                            return userItem;
                        } else if (userItem.getServerContact() == null) {
                            continue;
                        }
                    }
                    if (userItem.getServerContact() == null) {
                        continue;
                    }
                    // Any item with a server contact then matches on its company value, ignoring
                    // case.
                    String company = userItem.getServerContact().getCo();
                    if (company != null && company.equalsIgnoreCase(contactId)) {
                        return userItem;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the live list; as with getAllItems, lock primoItems while iterating it.
     */
    public synchronized ArrayList<Contact> getPrimoItems() {

        synchronized (primoItems) {
            return primoItems;
        }
    }

    public synchronized boolean hasPrimoItems() {

        synchronized (primoItems) {
            return !primoItems.isEmpty();
        }
    }

    public Contact findItem(String contact) {

        // Key first, then phone index, so a string that is both resolves to the keyed contact. The
        // phone step can leave a placeholder in itemsByContact for an unknown number.
        Contact userItem = getItemByKey(contact); // key is username
        if (userItem == null) {
            userItem = getItemByPhone(contact); // key is phone number
        }
        return userItem;
    }

    /**
     * helper method to get the phone number of a Primo user
     * 
     * @param username
     * @return phonenumber for given primo username
     */
    public String getPhoneForUsername(String username) {

        // Example: "alice" equal to a primo item's deviceId, ignoring case, gives that item's
        // device primary number. "+1 555 0100" with no match comes back as itself because it fits
        // the phone pattern; otherwise the result is null.
        String result = null;
        synchronized (primoItems) {

            for (Contact item : primoItems) {
                if (item.getDeviceId() != null && item.getDeviceId().equalsIgnoreCase(username)) {
                    com.ba.mobile.android.primo.contacts.Contact devItem = item.getDeviceContact();
                    if (devItem != null) {
                        result = devItem.getPrimaryNumber();
                    }
                    break;
                }
            }
        }
        // Also reached when the matching item has no device contact.
        if (result == null && Patterns.PHONE.matcher(username).matches()) {
            result = username;
        }
        return result;
    }

    public String getItemName(Contact user) {

        if (user != null) {
            return user.getFullName();
        } else {
            return "";
        }
    }

    public String getDisplayName(String number) {

        String address = number;
        // Falls back from the cache to the database record, and to the number itself when neither
        // yields a non-empty name.
        Contact itemContact = findItem(number);
        if (itemContact != null) {

            address = getItemName(itemContact);

        } else {

            // Unknown item; try looking up in the address book
            com.ba.mobile.android.primo.contacts.Contact unknown = PrimoDatabase.getInstance().getPrimoContactByIdOrUsername(null, number);

            if ((unknown != null) && (unknown.getContactFullName() != null) && (!unknown.getContactFullName().isEmpty())) {
                // Only this database path unescapes Unicode; the cached path returns getFullName
                // as it is.
                address = UnicodeEscapes.unescapeUnicode(unknown.getContactFullName());
            }
        }
        return address;
    }

    /**
     * Get a user's residence details
     * 
     * @param username
     *            user's username
     * @return String, containing user's residence information or empty string if no residence is found
     */
    public String getResidence(String username) {
        // Starts empty, so a null username, an unknown contact or a missing residence all give "".
        String occupation = "";

        if (username != null) {

            Contact user = findItem(username);
            if (user != null) {

                // Device contacts read the residence from the device record and never fall back to
                // the server record.
                if (user.isDeviceContact()) {

                    com.ba.mobile.android.primo.contacts.Contact deviceItem = user.getDeviceContact();
                    if (deviceItem != null) {
                        if (deviceItem.getResidenceString() != null) {
                            occupation = deviceItem.getResidenceString();
                        }
                    }

                } else {

                    ContactEntry serverItem = user.getServerContact();
                    if (serverItem != null) {
                        if (serverItem.getResidenceString() != null) {
                            occupation = serverItem.getResidenceString();
                        }
                    }
                }
            }
        }

        return occupation;
    }

    /**
     * Get the kind of the item for the given key
     * 
     * @param key
     *            - contact ID (phone/primoID)
     * @return item kind
     */
    public int getItemType(String key) {

        // Examples for keys with no cached record: "bob@host" gives 3, "+1 555 0100" gives 2, the
        // empty string gives 4 and "bob" gives 5. A null key keeps 5.
        int itemKind = 5;

        Contact userItem = findItem(key);

        // A cached item counts only if it has a device or server record; otherwise the string
        // checks below decide.
        if (userItem != null && (userItem.getDeviceContact() != null || userItem.getServerContact() != null)) {

            if (userItem.isDeviceContact()) {
                itemKind = 1;
            } else {
                itemKind = 6;
            }

        } else {

            if (key != null) {
                // The @ check comes before the phone pattern, so any key holding @ gives 3.
                if (key.contains("@")) {
                    itemKind = 3;
                } else {
                    if (Patterns.PHONE.matcher(key).matches()) {
                        itemKind = 2;
                    } else if (key.equalsIgnoreCase("")) {
                        itemKind = 4;
                    } else {
                        itemKind = 5;
                    }
                }
            }
        }

        return itemKind;
    }

    /**
     * Get all user items which contains entered constraint
     * 
     * @param constraint
     *            - constraint will be checked against the source id
     * @return list of user items matching the constraint
     */
    public ArrayList<Contact> searchItems(String constraint) {

        ArrayList<Contact> result = new ArrayList<Contact>();

        if (constraint != null) {
            
            // Matches when getSourceId contains the constraint, ignoring case; items with a null
            // source id never match.
            synchronized (allItems) {
    
                for (Contact item : allItems) {
    
                    String compString = item.getSourceId();
    
                    if (compString != null && EmoticonUtils.containsIgnoreCase(compString, constraint)) {
                        result.add(item);
                    }
                }
            }
        } else {
            // Add all contacts
            synchronized (allItems) {
                result.addAll(allItems);
            }
        }

        if (!result.isEmpty()) {
            // Results are re-sorted by primo username, whatever the saved sort preference.
            Collections.sort(result, ContactSorters.byPrimoUserName);
        }

        // Example: "ann" with two matches returns three items, the first a kind-5 contact holding
        // "ann" so a new message can be started. A null or empty constraint adds no such item, and
        // null returns every item.
        if (constraint != null && !constraint.isEmpty()) {
            // Add dummy contact so we can send new messages
            result.add(0, new Contact(5, constraint));
        }

        return result;
    }

    /**
     * Like searchItems() but returns a list of ContactHolder objects rather than Contact objects
     * 
     * @param address
     *            search string that is used to find matches, null means search all
     * @return array
     */
    public ArrayList<ContactHolder> searchEntries(String address) {
        return toEntries(searchItems(address));
    }

    /**
     * Example: a device contact with address "+1555", deviceId "bob" and phones ["+1555", "+1666"]
     * yields three holders labelled "+1555", "bob" and "+1666".
     */
    public ArrayList<ContactHolder> toEntries(ArrayList<Contact> items) {
        ArrayList<ContactHolder> list = new ArrayList<ContactHolder>();

        for (Contact item : items) {

            ContactHolder entry = new ContactHolder(item);
            entry.setLabel(item.getAddress());
            list.add(entry);

            // Phones are compared only with the address label, not with the username label.
            if (item.isDeviceContact() && !item.getDeviceId().equals(item.getAddress())) {
                // Local contact so add another entry with username label
                ContactHolder usernameEntry = new ContactHolder(item);
                usernameEntry.setLabel(item.getDeviceId());
                list.add(usernameEntry);
            }
            List<String> phones = item.getPhoneNumbers();
            if(phones != null){
                for (String phone : phones) {
                    if (!entry.getLabel().equals(phone)) {
                        ContactHolder phoneEntry = new ContactHolder(item);
                        phoneEntry.setLabel(phone);
                        list.add(phoneEntry);
                    }
                }
            }
        }
        return list;
    }

    public void updateItem(Contact item) {

        if (item != null) {

            synchronized (allItems) {
                // remove then add moves the item to the end of the list, with removal going by
                // Contact.equals; the sorts below restore the order.
                allItems.remove(item);
                allItems.add(item);
            }

            // exchanges the entry
            synchronized (itemsByKey) {
                itemsByKey.put(item.getKey(), item);
            }

            // Device contacts go to primoItems and are added to the presence roster; all other
            // contacts go to phoneBookItems.
            if (item.isDeviceContact()) {
                synchronized (primoItems) {
                    primoItems.remove(item);
                    primoItems.add(item);
                }

                SipPresenceManager.getInstance().addUserToRoster(item.getDeviceId(), item.getDisplayName());

            } else {
                synchronized (phoneBookItems) {
                    phoneBookItems.remove(item);
                    phoneBookItems.add(item);
                }
            }
        }
        // A null item still re-sorts all three lists with the current preference and sends the
        // broadcast.
        updateSortComparator();

        synchronized (allItems) {
            if (!allItems.isEmpty()) {
                Collections.sort(allItems, sortComparator);
            }
        }
        synchronized (primoItems) {
            if (!primoItems.isEmpty()) {
                Collections.sort(primoItems, sortComparator);
            }
        }
        synchronized (phoneBookItems) {
            if (!phoneBookItems.isEmpty()) {
                Collections.sort(phoneBookItems, sortComparator);
            }
        }

        RecentsManager.getInstance().updateContact(item);

        // let adapters know the list is updated
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.onUserListReceived"));

        // The row of the phone-book entry that an app user is now linked to is another object and
        // stays in the lists; a reload lists the two as one.
        if (item != null && item.isDeviceContact() && item.getServerContact() != null) {
            load(null, true);
        }
    }

    /**
     * checks if we finished loading or not
     */
    public boolean isLoaded() {

        return loaded;
    }

    /**
     * returns a VCF string of a device contact object
     * 
     * @param dItem
     * @return
     */
    private String buildVCard(com.ba.mobile.android.primo.contacts.Contact dItem) {
        /* build the VCF string */
        String strVCF = "BEGIN:VCARD\nVERSION:2.1";
        
        // Example: Ln "Doe", Fn "Jane" and no middle name give "N:Doe;Jane;;;". The two trailing
        // semicolons leave the name prefix and suffix empty.
        if (dItem.getLn() != null || dItem.getFn() != null || dItem.getMn() != null) {
            strVCF += "\nN:";
            if (dItem.getLn() != null) {
                strVCF += dItem.getLn();
            }

            strVCF += ";";
            if (dItem.getFn() != null) {
                strVCF += dItem.getFn();
            }

            strVCF += ";";
            if (dItem.getMn() != null) {
                strVCF += dItem.getMn();
            }

            strVCF += ";";
            strVCF += ";";
        }
        if (dItem.getDisplayName() != null) {
            strVCF += "\nFN:";
            strVCF += dItem.getDisplayName();
        }
        // M1 is written as the preferred cell number and M2 as a work number.
        if (dItem.getM1() != null) {
            strVCF += "\nTEL;CELL;PREF:";
            strVCF += dItem.getM1();
        }
        if (dItem.getM2() != null) {
            strVCF += "\nTEL;WORK:";
            strVCF += dItem.getM2();
        }
        if (dItem.getEm() != null) {
            strVCF += "\nEMAIL;PREF:";
            strVCF += dItem.getEm();
        }
        if (dItem.getRc() != null || dItem.getSr() != null || dItem.getZi() != null || dItem.getCr() != null) {
            // The three empty components come first, so Rc, Sr, Zi and Cr fill the fourth to
            // seventh ADR fields in that order.
            strVCF += "\nADR;HOME:;;;";
            
            if (dItem.getRc() != null) {
                strVCF += dItem.getRc();
            }

            strVCF += ";";
            if (dItem.getSr() != null) {
                strVCF += dItem.getSr();
            }
            
            strVCF += ";";
            if (dItem.getZi() != null) {
                strVCF += dItem.getZi();
            }
            
            strVCF += ";";
            if (dItem.getCr() != null) {
                strVCF += dItem.getCr();
            }
        }
        /** add the personal id to the vcard */
        if (dItem.getUserName() != null) {
            // The line prefix comes from a string resource, and the username follows it.
            strVCF += "\n" + context.getResources().getString(R.string.chat_txt_vcf_type);
            strVCF += dItem.getUserName();
        }
        // getLabel is used as ready base64 photo data; otherwise getNickname is read as an image
        // file path, decoded and re-encoded.
        if (dItem.getLabel() != null) {
            strVCF += "\nPHOTO;ENCODING=BASE64;JPEG:";
            strVCF += dItem.getLabel();
        } else if (dItem.getNickname() != null) {
            /** get photo file and add it to the vcf file */
            strVCF += "\nPHOTO;ENCODING=BASE64;JPEG:";
            strVCF += ImageManager.encodeBase64(ImageManager.decodeFile(dItem.getNickname()));
        }

        strVCF += "\nEND:VCARD";
        return strVCF;
    }

    /**
     * returns a VCF string of a Primo contact object
     * 
     * @param entry
     * @return
     */
    private String buildVCardFromUser(ContactEntry entry) {
        /* build the VCF string */
        String strVCF = "BEGIN:VCARD\nVERSION:2.1";
        
        // Same layout as buildVCard, built from a server record, but without the username line.
        if (entry.getLn() != null || entry.getFn() != null || entry.getMn() != null) {
            strVCF += "\nN:";
            if (entry.getLn() != null) {
                strVCF += entry.getLn();
            }

            strVCF += ";";
            if (entry.getFn() != null) {
                strVCF += entry.getFn();
            }

            strVCF += ";";
            if (entry.getMn() != null) {
                strVCF += entry.getMn();
            }

            strVCF += ";";
            strVCF += ";";
        }
        if (entry.getDisplayName() != null) {
            strVCF += "\nFN:";
            strVCF += entry.getDisplayName();
        }
        if (entry.getM1() != null) {
            strVCF += "\nTEL;CELL;PREF:";
            strVCF += entry.getM1();
        }
        if (entry.getM2() != null) {
            strVCF += "\nTEL;WORK:";
            strVCF += entry.getM2();
        }
        if (entry.getEm() != null) {
            strVCF += "\nEMAIL;PREF:";
            strVCF += entry.getEm();
        }
        if (entry.getRc() != null || entry.getSr() != null || entry.getZi() != null || entry.getCr() != null) {
            strVCF += "\nADR;HOME:;;;";
            
            if (entry.getRc() != null) {
                strVCF += entry.getRc();
            }

            strVCF += ";";
            if (entry.getSr() != null) {
                strVCF += entry.getSr();
            }
            
            strVCF += ";";
            if (entry.getZi() != null) {
                strVCF += entry.getZi();
            }
            
            strVCF += ";";
            if (entry.getCr() != null) {
                strVCF += entry.getCr();
            }
        }
        
        // Same photo rule as buildVCard: the label comes first, then the file named by
        // getNickname.
        if (entry.getLabel() != null) {
            strVCF += "\nPHOTO;ENCODING=BASE64;JPEG:";
            strVCF += entry.getLabel();
        } else if (entry.getNickname() != null) {
            /** get photo file and add it to the vcf file */
            strVCF += "\nPHOTO;ENCODING=BASE64;JPEG:";
            strVCF += ImageManager.encodeBase64(ImageManager.decodeFile(entry.getNickname()));
        }

        strVCF += "\nEND:VCARD";
        return strVCF;
    }
    

    /**
     * Save a vcf file according to the given user_item
     * 
     * @param theVal
     *            user_item
     * @return String - the file path (the full file name)
     */
    public String saveVcfFile(Contact theVal) {
        // The device record is preferred for both the file name and the card; otherwise the server
        // record is used. If both are null, the exception is caught and null is returned.
        com.ba.mobile.android.primo.contacts.Contact devItem = theVal.getDeviceContact();
        ContactEntry serverItem = theVal.getServerContact();

        String saveVcfPathToFile = null;
        try {

            String basePath = FileManager.getExternalFilesPath(context) + "/";
            String candidatePath;
            if (devItem != null) {
                String name;
                // Example: the full name "Jane Doe" gives "Jane Doe.vcf" in the external files
                // folder; a blank full name uses the username instead.
                if (devItem.getContactFullName() != null && !devItem.getContactFullName().trim().equalsIgnoreCase("")) {
                    name = theVal.getDeviceContact().getContactFullName();
                } else {
                    name = devItem.getUserName();
                }
                candidatePath = basePath + name + ".vcf";
            } else {
                candidatePath = basePath + serverItem.getContactFullName() + ".vcf";
            }

            File saveVcfFile = new File(candidatePath);
            // A name holding a path separator or ".." resolves elsewhere; for example "../x"
            // resolves to the parent folder, so the check fails and the method returns null.
            if (!isDirectChild(new File(basePath), saveVcfFile)) {
                throw new IOException("vcf file name does not resolve to a file in the files folder");
            }
            // Assigned only after the check passes, so a rejected name returns null.
            saveVcfPathToFile = candidatePath;
            // Opening with append set to false truncates any earlier file of the same name.
            FileOutputStream outputStream = new FileOutputStream(saveVcfFile, false);
            if (!saveVcfFile.exists()) {
                saveVcfFile.createNewFile();
            }
            String vCFString;
            if (devItem != null) {
                vCFString = buildVCard(devItem);
            } else {
                vCFString = buildVCardFromUser(serverItem);
            }
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            byte[] vCFStringBytes = vCFString.getBytes();
            outputStream.write(vCFStringBytes);

            // Close the output stream
            outputStream.close();

        } catch (Exception e) {
            logError("createVcfFile", e);
        }

        return saveVcfPathToFile;
    }

    private static boolean isDirectChild(File baseDir, File file) throws IOException {
        // Compares canonical paths, so symbolic links and ".." are resolved first; a file with no
        // parent is never a direct child.
        File parent = file.getCanonicalFile().getParentFile();
        return parent != null && parent.equals(baseDir.getCanonicalFile());
    }

    /**
     * Creates a new contact from a contact entry returned from server
     * 
     * @param apiContact
     *            - the contact returned from server
     */
    public Contact createItemFromApi(IdentifiedContact apiContact) {

        Contact mbUser = null;

        // A null argument returns null. Otherwise a contacts-package Contact is built from the
        // server object and handed to addContact with the number from getMs.
        if (apiContact != null) {

            Context context = PrimoApplication.getInstance().getApplicationContext();

            com.ba.mobile.android.primo.contacts.Contact newContact = new com.ba.mobile.android.primo.contacts.Contact(apiContact, context);

            mbUser = addContact(newContact, apiContact.getMs());
        }

        return mbUser;
    }

    private Contact addContact(com.ba.mobile.android.primo.contacts.Contact newContact, String msisdn) {

        Context context = PrimoApplication.getInstance().getApplicationContext();

        // Search for existing contact using passed MSISDN
        Contact dupContact = null;
        // getItemByPhone turns a cached placeholder into null, so a number seen only as an unknown
        // sender takes the incremental path below.
        if ((msisdn != null) && (!msisdn.isEmpty())) {

            // Search for existing device contact with same number

            dupContact = ContactCache.getInstance().getItemByPhone(msisdn);
        }
        Contact mbUser = null;
        if (dupContact != null) {
            // matchesNumber only decides whether the existing server contact's company value is
            // copied as its phone-book link (phoneAbId). The contact is saved, merged and followed
            // by a full reload either way.
            if (dupContact.matchesNumber(msisdn)) {
                newContact.setPhoneAbId(dupContact.getServerContact().getCo());
            } else {
                logWarning("MSISDN belongs to existing Primo contact!");
            }

            // save to primo contacts and merge with the existing contact
            mbUser = PrimoDatabase.getInstance().savePrimoContact(newContact, DateTimeUtils.utcTimeMillis());
            // The existing phone-book entry is merged with the newly saved record before the
            // roster update and full reload.
            AddressBookManager.getInstance().mergeExistingContact(mbUser.getDeviceContact());
            SipPresenceManager.getInstance().addUserToRoster(newContact.getUserName(), newContact.getDisplayName());

            // reload all contacts
            load(null, true);

        } else {

            // New number: the saved contact is put into the indexes and lists directly, with no
            // full reload.
            mbUser = PrimoDatabase.getInstance().savePrimoContact(newContact, DateTimeUtils.utcTimeMillis());

            if (mbUser != null) {

                synchronized (itemsByKey) {
                    // Putting each number replaces any placeholder that getItemByPhone cached
                    // above for the same string.
                    itemsByKey.put(mbUser.getKey(), mbUser);
                    List<String> numbers = mbUser.getPhoneNumbers();
                    if (numbers != null) {
                        for (String target : numbers) {
                            itemsByContact.put(target, mbUser);
                        }
                    }
                }

                // Refreshed before sorting so the inserts follow the current preference.
                updateSortComparator();

                synchronized (allItems) {
                    allItems.add(mbUser);
                    Collections.sort(allItems, sortComparator);
                }

                // Added to both allItems and primoItems, and each list is re-sorted.
                synchronized (primoItems) {
                    primoItems.add(mbUser);
                    Collections.sort(primoItems, sortComparator);
                }

                SipPresenceManager.getInstance().addUserToRoster(mbUser.getDeviceId(), mbUser.getDisplayName());

                RecentsManager.getInstance().updateContact(mbUser);

                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.onUserListReceived"));
            }
        }
        
        return mbUser;
    }

    public void setLastSeen(String address, long lastSeen) {

        if (address != null) {
            // Only a cached item with a device record is updated. The time goes to the in-memory
            // record and to the database, keyed by deviceId.
            Contact contact = getItemByKey(address);
            if (contact != null && contact.getDeviceContact() != null) {
                contact.getDeviceContact().setLastSeen(lastSeen);
                PrimoDatabase.getInstance().updateContactChatDeletedTime(contact.getDeviceId(), lastSeen);
            }
        }
    }

    /**
     * Replaces the stored usernames with the usernames of the given items, in reverse order.
     * 
     * @param blockedItems
     *            the received items
     */
    public void updateBlockedUsers(List<BlockedItem> blockedItems) {

        synchronized (blockedUsernames) {
            // Example: items whose JIDs map to A, B, A give [A, B] after duplicates are skipped,
            // and [B, A] after the reverse.
            blockedUsernames.clear();
            // blockedItems must be non-null.
            for (BlockedItem item : blockedItems) {
                if (!blockedUsernames.contains(XmppMessageHandler.getInstance().getPrimoUsernameFromJID(item.getEntityID()))) {
                    blockedUsernames.add(XmppMessageHandler.getInstance().getPrimoUsernameFromJID(item.getEntityID()));
                }
            }
            Collections.reverse(blockedUsernames);
        }
    }

    public boolean isBlocked(String phoneNumber) {

        synchronized (blockedUsernames) {
            // Example: "15551234@host" is cut at @ to "15551234", normalized by PhoneNumbers, and
            // compared with each stored username, ignoring case.
            if (blockedUsernames != null && !blockedUsernames.isEmpty()) {
                for (String username : blockedUsernames) {
                    String number = phoneNumber != null ? phoneNumber.split("@")[0] : null;
                    if (username.equalsIgnoreCase(PhoneNumbers.normalizeNumber(number))) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public boolean isItemBlocked(Contact item) {
        // The deviceId is checked first, then device and server numbers; the address is checked
        // only when the item has no numbers at all.
        if (item != null) {
            // Check against username
            if (isBlocked(item.getDeviceId())) {
                return true;
            }

            // Check against all numbers
            List<String> numbers = new ArrayList<String>();
            if (item.isDeviceContact()) {
                numbers.addAll(item.getDeviceNumbers(true, true));
            }
            if (item.getServerContact() != null) {
                numbers.addAll(item.getServerNumbers());
            }

            if (numbers.isEmpty()) {
                // No numbers so check against stored address
                numbers.add(item.getAddress());
            }

            for (String number : numbers) {
                if (isBlocked(number)) {
                    return true;
                }
            }
        }
        return false;
    }

    public synchronized List<String> getBlockedUsers() {

        // The live internal list is returned. Iterate it while synchronized on it, as
        // updateBlockedUsers and isBlocked do.
        return blockedUsernames;
    }

    private void logInfo(String log) {

        LogManager.getInstance().logEntry(3, -1, logTag, log);
    }

    private void logWarning(String log) {

        // Warnings and errors use the same call and differ only in the exception passed.
        LogManager.getInstance().logWithCodeError(1, -1, logTag, log, null);
    }

    private void logError(String log, Exception ex) {

        LogManager.getInstance().logWithCodeError(1, -1, logTag, log, ex);
    }

    private void updateSortComparator() {

        // A null or empty preference gives first-name order. Any other value than "byFirstName",
        // such as "byLastName" or an unknown string, gives last-name order.
        if (UserPreferences.getInstance().getContactOrderSortType() == null || UserPreferences.getInstance().getContactOrderSortType().isEmpty()) {

            // No saved sort type so use default (firstname)
            sortComparator = ContactSorters.byFirstName;

        } else {

            // Get saved sort type
            String sortType = UserPreferences.getInstance().getContactOrderSortType();

            if (sortType.equals("byFirstName")) {
                // Sort by first name
                sortComparator = ContactSorters.byFirstName;

            } else {

                // Sort by last name
                sortComparator = ContactSorters.byLastName;
            }
        }
    }

    public void refreshPresence() {

        // Posted to the presence handler, and the roster arrives through a callback. primoItems is
        // locked for the whole pass, so a concurrent reload waits to swap that list.
        ThreadManager.getInstance().getPresenceHandler().post(new Runnable() {
            @Override
            public void run() {

                SmackConnection.getInstance().getRoster(new RosterCallback() {

                    @Override
                    public void onRoster(Roster roster) {

                        if (roster != null) {
                            synchronized (primoItems) {
                                for (Contact contact : primoItems) {
                                    // Items whose deviceId maps to no JID are skipped, and a null
                                    // roster skips the whole pass.
                                    String jid = XmppMessageHandler.getInstance().getJIDForPrimoUsername(contact.getDeviceId());
                                    if (jid != null) {
                                        Presence presence = roster.getPresence(jid);
                                        SipPresenceManager.getInstance().applyPresence(contact, presence);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        });
    }
}
