/*
 * Applies contact events from the server to the local database and the in-memory ContactCache, and
 * passes contacts back to the server in batches. Messages enter through handleContactEvent,
 * fetchAndAddUser, fetchAndAddUsers or handlePicUpdate, and each issues an asynchronous API
 * request. Its success callback adds, updates or removes rows through PrimoDatabase, refreshes the
 * avatar and broadcasts the change, then drops the stored websocket message through
 * UserPreferences; error callbacks leave the message stored. Contacts added while the message asks
 * for sending to the server are queued in pendingContacts and flushed by a Handler 20 seconds
 * after the first one, and reset cancels that timer and empties the queue.
 */
package com.ba.mobile.android.primo.contacts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.account.MessageTaskManager;
import com.ba.mobile.android.primo.account.NotificationHelper;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.server.message.ServerMessage;
import com.ba.mobile.android.primo.api.account2.ContactRef;
import com.ba.mobile.android.primo.api.account2.IdentifiedContact;
import com.ba.mobile.android.primo.api.account2.Profile;
import com.ba.mobile.android.primo.api.request.RetrievePublicInfoRequest;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.account3.AvatarResponse;
import com.ba.mobile.android.primo.api.account3.ContactResponse;
import com.ba.mobile.android.primo.api.account3.PublicInfoResponse;
import com.ba.mobile.android.primo.messaging.xmpp.connection.SmackConnection;
import com.ba.mobile.android.primo.messaging.xmpp.handler.XmppMessageHandler;
import com.ba.mobile.android.primo.profile.ImageManager;
import com.ba.mobile.android.primo.prefs.FileManager;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.ba.mobile.android.primo.database.PrimoDatabase;
import com.ba.mobile.android.primo.tasks.ContactSyncTask;
import com.ba.mobile.android.primo.util2.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactSyncManager
{
	private static final String LOG_TAG = "d";

    /**
     * Created lazily by getInstance and set to null by reset, so the next getInstance builds a
     * fresh manager with an empty queue and no scheduled flush.
     */
    private static ContactSyncManager instance = null;
    /**
     * Contacts waiting for a batched send; guarded by its own monitor because flushPendingContacts
     * runs from a Handler callback and is not a synchronized method.
     */
    private final ArrayList<Contact> pendingContacts = new ArrayList<>();
    /**
     * Set by setBuddies, then consumed and cleared by processBuddies.
     */
    private List<ContactRef> buddies;
    /**
     * True from the moment a flush is posted until that flush starts, so later additions join the
     * same batch instead of posting another timer.
     */
    private boolean flushScheduled = false;
    /**
     * Replaced each time a flush is scheduled; reset uses it to cancel a flush that has not run
     * yet.
     */
    private Handler handler;

    private ContactSyncManager()
    {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized ContactSyncManager getInstance()
    {
        if(instance == null)
        {
            instance = new ContactSyncManager();
        }

        return instance;
    }
    
    /**
     * Queued contacts are discarded without being sent, and any posted flush is cancelled before
     * the instance is dropped.
     */
    public static void reset()
    {
		if(instance != null)
		{
            if(instance.handler != null)
            {
                instance.handler.removeCallbacksAndMessages(null);
            }

			instance.pendingContacts.clear();
		}
		
		instance = null;
    }
    
    //---------------------------------------------------------------------------------------------------------------------------------------------
    
    public boolean isSyncAllowed()
    {
    	// Either condition is enough: a populated address book table, or a granted contact import.
    	return PrimoDatabase.getInstance().isAddressBookPopulated() || UserPreferences.getInstance().isContactImportGranted();
    }
    
    /**
     * The actions "nullify_username" and "remove_contact" (case-insensitive) delete locally and
     * drop the stored message at once. Every other action, including a null one, goes to
     * addContactFromServer, which drops the stored message only when its request succeeds.
     */
    public synchronized void handleContactEvent(ServerMessage msg, boolean notifyJoined)
    {

        // The co and cn values choose the local row: removal matches on either, and
        // addContactFromServer passes both to its request.
        String co = msg.getData().getB().getCo();
        String cn = msg.getData().getB().getCn();
        String action = msg.getData().getB().getAction();
        msg.getData().getB().getType();
        if(action != null && (action.equalsIgnoreCase("nullify_username") || action.equalsIgnoreCase("remove_contact")))
        {
            removeContact(co,cn);
            UserPreferences.getInstance().removePpsWebSocketMessage(msg);
        }
        else
        {
            addContactFromServer(co, cn,notifyJoined,msg);
        }

    }
    //--------------------------------------------------------------------------------------------------------------------------------------------


    public synchronized void fetchAndAddUser(final ServerMessage msg, final  boolean notifyJoined)
    {
        // Looks up the one user named by cn. A user is added only when the response carries
        // someone other than the signed-in user and no stored contact matches the message's co or
        // the returned username; an existing contact is left untouched.
        RetrievePublicInfoRequest request = new RetrievePublicInfoRequest(msg.getData().getB().getCn());
        com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().retrievePublicInfoRequest(new ApiCallback()
        {
            @Override
            public void onSuccess(ApiResponse response)
            {
                PublicInfoResponse pubInfo = (PublicInfoResponse) response;
                IdentifiedContact user = pubInfo.getUser();
                // The signed-in username is compared case-insensitively with un, so the user's own
                // profile is never added.
                if (user != null && !user.getUn().equalsIgnoreCase(AccountManager2.getInstance().getUsername2())) {
                    String username = user.getUn();
                    Contact existingContact = PrimoDatabase.getInstance().getPrimoContactByIdOrUsername(msg.getData().getB().getCo(),username);

                    if(existingContact == null)
                    {
                        Profile apiProfile = new Profile(user);
                        addContact(apiProfile, msg);
                        // Presence is requested over XMPP only for users added just now, using the
                        // JID built from their username.
                        SmackConnection.getInstance().getPresence(XmppMessageHandler.getInstance().getJIDForPrimoUsername(username));
                    }

                }
                // Reached on every success, whether or not a user was added, so any successful
                // response consumes the message.
                UserPreferences.getInstance().removePpsWebSocketMessage(msg);
            }
    
            @Override
            public void onError(int errorCode, String errorMessage) 
            {
                
            }
        }, request);
    }
    /**
     * Batch form of fetchAndAddUser. Each user is looked up by username only, with a null id. A
     * null or empty user list still drops the stored message.
     */
    public synchronized void fetchAndAddUsers(final ServerMessage msg)
    {
        // Every contact id in the message goes into a single request.
        RetrievePublicInfoRequest request = new RetrievePublicInfoRequest(msg.getData().getB().getContact_ids(), true);
        com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().retrievePublicInfoRequest(new ApiCallback()
        {
            @Override
            public void onSuccess(ApiResponse response)
            {
                PublicInfoResponse pubInfo = (PublicInfoResponse) response;
                List<IdentifiedContact> users = pubInfo.getUsers();
                if(users != null && !users.isEmpty())
                {
                    for(IdentifiedContact user : users)
                    {
                        // Users are handled one at a time; the signed-in user and already stored
                        // usernames are skipped, the rest are added.
                        if(!user.getUn().equalsIgnoreCase(AccountManager2.getInstance().getUsername2()))
                        {
                            String username = user.getUn();
                            Contact existingContact = PrimoDatabase.getInstance().getPrimoContactByIdOrUsername(null, username);

                            if(existingContact == null)
                            {
                                Profile apiProfile = new Profile(user);
                                addContact(apiProfile, msg);
                                SmackConnection.getInstance().getPresence(XmppMessageHandler.getInstance().getJIDForPrimoUsername(username));
                            }
                            

                        }
                    }

                }
                UserPreferences.getInstance().removePpsWebSocketMessage(msg);
            }

            @Override
            public void onError(int errorCode, String errorMessage)
            {

            }
        }, request);
    }

    private void removeContact(String co, String cn)
    {
        // When neither co nor cn matches a stored contact, nothing is deleted and the cache is not
        // touched.
        Contact existingContact = PrimoDatabase.getInstance().getPrimoContactByIdOrUsername(co, cn);
        if(existingContact != null)
        {
            removePrimoContact(existingContact);
            //Remove from hashmap if is present inside
            com.ba.mobile.android.primo.contacts.model.Contact phoneContact = ContactCache.getInstance().findItem(existingContact.getUserName());
            ContactCache.getInstance().removeItem(phoneContact);
        }
    }

    /**
     * Decision on success: no stored contact and no address book contact with this co leads to
     * addContact. Otherwise it leads to updateContact, plus a "joined" notification when
     * notifyJoined is set. The stored message is dropped on every success and kept on
     * error, for a retry.
     */
    public void addContactFromServer(final String co, String cn, final boolean notifyJoined,final ServerMessage msg)
    {
         // The request takes cn then co; the profile in its response drives the add-or-update
         // decision below.
         com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().retrieveContactInfo(new ApiCallback()
        {

            @Override
            public void onSuccess(ApiResponse response)
            {
                ContactResponse resp = (ContactResponse) response;
                Profile apiProfile = resp.getContact();

                if(apiProfile != null && !apiProfile.getUn().equalsIgnoreCase(AccountManager2.getInstance().getUsername2()))
                {
                    // This cn shadows the parameter and comes from the profile, preferring its cn
                    // and falling back to its un.
                    String cn = null;
                    if(apiProfile.getCn() != null)
                    {
                        cn = apiProfile.getCn();
                    }
                    else
                    {
                        cn = apiProfile.getUn();
                    }
                    //First we check if we have a primo contact with this contact id or username
                    Contact existingPrimoContact = PrimoDatabase.getInstance().getPrimoContactByIdOrUsername(co,cn);

                    //Then we check if we have a device contact on database or null
                    ContactEntry deviceContact = PrimoDatabase.getInstance().getAddressBookContactById(co);


                    // The profile takes the co from the event before being added or updated, so
                    // the stored row carries that co whatever the server sent.
                    apiProfile.setCo(co);


                    if(existingPrimoContact == null)
                    {
                        if(deviceContact == null)
                        {
                            // Neither a primo contact nor a device contact exists, so we add a new primo contact
                            addContact(apiProfile, msg);
                        }
                        else
                        {
                            //We have a device contact in database with the same contact id.
                            updateContact(apiProfile, msg);

                            if(notifyJoined){
                                // The notification uses the address book entry's full name, since
                                // no primo contact is stored yet.
                                NotificationHelper.getInstance().notifyContactJoined(deviceContact.getContactFullName(), cn);
                            }
                        }
                    }
                    else
                    {
                        //There is one contact saved in db with this id or username
                        updateContact(apiProfile, msg);
                        if (notifyJoined) {
                            NotificationHelper.getInstance().notifyContactJoined(existingPrimoContact.getDisplayName(), cn);
                        }
                    }
                }
                UserPreferences.getInstance().removePpsWebSocketMessage(msg);
            }

            @Override
            public void onError(int errorCode, String errorMessage)
            {
                
            }
            
        }, cn, co);
    }

    //Class Converter
    public ArrayList<com.ba.mobile.android.primo.api.account2.Contact> toApiContacts(ArrayList<ContactEntry> contacts)
    {
        // Copies fields m1 through co in the order the API constructor takes them, with null as
        // the last argument; a null or empty input gives an empty list.
        ArrayList<com.ba.mobile.android.primo.api.account2.Contact> entries = new ArrayList<com.ba.mobile.android.primo.api.account2.Contact>();
        if(contacts != null && !contacts.isEmpty())
        {
            for(ContactEntry entry : contacts)
            {
                com.ba.mobile.android.primo.api.account2.Contact apiContact = new com.ba.mobile.android.primo.api.account2.Contact(entry.getM1(), entry.getM2(), entry.getM3(), entry.getEm(), entry.getFn(), entry.getMn(), entry.getLn(),
                        entry.getDb(), entry.getRc(), entry.getCr(),entry.getSr(), entry.getZi(), entry.getFa(), entry.getSocial(), entry.getCo(), null);
                entries.add(apiContact);
            }
        }
        return entries;
    }

    public ArrayList<com.ba.mobile.android.primo.api.account2.Contact> toApiContactsWithDetails(ArrayList<Contact> contacts)
    {
        // Builds the same base fields as toApiContacts, then copies co, cn, ch, hc, ra, ro, lr,
        // lg, lt, lo and ix through setters.
        ArrayList<com.ba.mobile.android.primo.api.account2.Contact> entries = new ArrayList<com.ba.mobile.android.primo.api.account2.Contact>();
        if(contacts != null && !contacts.isEmpty())
        {
            for(Contact entry : contacts)
            {
                com.ba.mobile.android.primo.api.account2.Contact apiContact = new com.ba.mobile.android.primo.api.account2.Contact(entry.getM1(), entry.getM2(), entry.getM3(), entry.getEm(), entry.getFn(), entry.getMn(),
                        entry.getLn(), entry.getDb(), entry.getRc(), entry.getCr(), entry.getSr(), entry.getZi(), entry.getFa(), entry.getSocial(),
                        entry.getCo(), null);
                apiContact.setCo(entry.getCo());
                apiContact.setCn(entry.getCn());
                apiContact.setCh(entry.getCh());
                apiContact.setHc(entry.getHc());
                apiContact.setRa(entry.getRa());
                apiContact.setRo(entry.getRo());
                apiContact.setLr(entry.getLr());
                apiContact.setLg(entry.getLg());
                apiContact.setLt(entry.getLt());
                apiContact.setLo(entry.getLo());
                apiContact.setIx(entry.getIx());
                entries.add(apiContact);
            }
        }
        return entries;
    }

    /**
     * Runs from the Handler once the delay ends. A single queued contact goes to
     * removeLocalContact, which only marks it sent, instead of to ContactSyncTask; two or more are
     * converted and passed together to one ContactSyncTask. The queue is cleared under the same
     * lock before the task starts, so later additions wait for the next flush.
     */
    private void flushPendingContacts()
    {
        synchronized (pendingContacts)
        {
            if(!pendingContacts.isEmpty())
            {

                if(pendingContacts.size() == 1)
                {
                    removeLocalContact(pendingContacts.get(0));
                    pendingContacts.clear();
                }
                else {
                    ArrayList<com.ba.mobile.android.primo.api.account2.Contact> apiList = toApiContactsWithDetails(pendingContacts);
                    pendingContacts.clear();

                    ContactSyncTask task = new ContactSyncTask(apiList,false);
                    task.execute(false);
                }
            }
        }
    }

    private static String profileMimeType = "vnd.android.cursor.item/com.ba.mobile.android.primo.profile";

    /**
     * Builds a Contact from the profile and, when a cached address book entry has the profile's ms
     * number, links the two before saving. The avatar and cache are refreshed only when the
     * database returns a contact with a device id, and the contact is queued for the server only
     * when the message asks for it and the database returned a contact.
     */
    private void addContact(Profile apiProfile, ServerMessage msg)
    {

        //Add new primo contact or update other if from search by
        Contact contact = new Contact(apiProfile);

        com.ba.mobile.android.primo.contacts.model.Contact phoneContact = null;
        if(apiProfile != null && apiProfile.getMs() != null && !apiProfile.getMs().isEmpty())
        {
            phoneContact = ContactCache.getInstance().getItemByPhone(apiProfile.getMs());
        }

        if(phoneContact != null)
        {
            // getItemByPhone can return an entry whose numbers matchesNumber then rejects; in that
            // case the contact is saved unlinked and only a warning is logged.
            if(phoneContact.matchesNumber(apiProfile.getMs()))
            {
                // The link is the address book entry's co, stored as the phone AB id, and
                // AddressBookManager merges the two records.
                contact.setPhoneAbId(phoneContact.getServerContact().getCo());
                AddressBookManager.getInstance().mergeExistingContact(contact);

                LogManager.getInstance().logWithError(Log.DEBUG, LOG_TAG, "Primo username  =" + contact.getUserName() +
                        " is connected with " + phoneContact.getServerContact().getContactFullName(), null);
            }
            else
            {
                LogManager.getInstance().logWithError(1, LOG_TAG, "Phone number of search user is the same like we have for other primo user!!", null);
            }
        }

        //Save contact in contact database
        com.ba.mobile.android.primo.contacts.model.Contact newPrimoContact = PrimoDatabase.getInstance().addPrimoContactIfAbsent(contact, DateTimeUtils.utcTimeMillis());

        if(newPrimoContact != null && newPrimoContact.getDeviceId() != null)
        {
            // With a model contact passed, the photo comes from its getPhoto rather than from the
            // label.
            updateAvatarAndBroadcast(newPrimoContact, contact, contact.getCountryCode());

            //Add to hash map
            ContactCache.getInstance().updateItem(newPrimoContact);
            LogManager.getInstance().logWithError(Log.DEBUG, LOG_TAG, "Add Primo Contact primo username =" + newPrimoContact.getDeviceId(), null);
        }

        //Queue the contact and flush the queue after a delay
        if(msg.getData().getB().isSendToServer() && newPrimoContact != null)
        {

            synchronized (pendingContacts)
            {
                pendingContacts.add(contact);
            }

            // Only the first addition in a window schedules a flush, and later ones just join the
            // queue; for example events at 0 s, 5 s and 12 s are all flushed together at 20 s.
            if(!flushScheduled)
            {
                flushScheduled = true;
                // new Handler() binds to the Looper of the calling thread, so the flush runs on
                // that thread.
                handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Cleared before the flush so that an addition made during or after it
                        // schedules a new timer.
                        flushScheduled = false;
                        flushPendingContacts();
                    }
                }, 20000);
            }
        }
    }

    /**
     * Looks up the cache by cn, or by un when cn is null. On a hit, the cached device contact
     * takes the profile's fields, its avatar is refreshed when a base64 image is present, and its
     * row is written. On a miss, a stored contact with that username is left as it is; otherwise a
     * cache entry for the profile's co leads to a new linked contact, and the absence of one falls
     * back to addContact.
     */
    private void updateContact(Profile apiProfile,final ServerMessage msg)
    {
        Contact contact = null;
        //Check in HashMap if we have the contact
        String primoUsername;

        if(apiProfile.getCn() != null)
        {
            primoUsername = apiProfile.getCn();
        }
        else
        {
            primoUsername = apiProfile.getUn();
        }
        com.ba.mobile.android.primo.contacts.model.Contact phoneContact = ContactCache.getInstance().getItemByKey(primoUsername);

        if(phoneContact != null) {
            //If the contact is inside Hashmap, we update its details in the database
            contact = phoneContact.getDeviceContact();

            contact.setFa(apiProfile.getFa());
            contact.setFn(apiProfile.getFn());
            contact.setLn(apiProfile.getLn());

            if(apiProfile.getCn() != null)
            {
                contact.setUserName(apiProfile.getCn());
            }
            else
            {
                contact.setUserName(apiProfile.getUn());
            }

            String c_name = contact.getContactFullName() != null ? contact.getContactFullName() : contact.getUserName();
            // The title is the full name, or the username when getContactFullName returns null.
            contact.setTitle(c_name);

            // Only m1 takes the profile's ms; m2, m3 and any alternates keep their values.
            contact.setM1(apiProfile.getMs());

            //Update all details
            contact.setEm(apiProfile.getEm());
            contact.setDb(apiProfile.getDb());
            contact.setRc(apiProfile.getHc());
            contact.setCh(apiProfile.getCh());
            contact.setRa(apiProfile.getRa());
            contact.setRo(apiProfile.getRo());
            contact.setLr(apiProfile.getLr());
            contact.setLg(apiProfile.getLg());
            contact.setLt(apiProfile.getLt());
            contact.setLo(apiProfile.getLo());
            contact.setIx(apiProfile.getIx());
            contact.setIs(apiProfile.getIs());
            contact.setIl(apiProfile.getIl());

            if(apiProfile.getProfile_image_base64() != null && !apiProfile.getProfile_image_base64().isEmpty())
            {
                // The base64 image goes into label, which updateAvatarAndBroadcast decodes because
                // no model contact is passed.
                contact.setLabel(apiProfile.getProfile_image_base64());
                updateAvatarAndBroadcast(null, contact, contact.getCountryCode());
            }

            //Update contact on database
            PrimoDatabase.getInstance().updatePrimoContact(contact);
            LogManager.getInstance().logWithError(Log.DEBUG, LOG_TAG, "Found in Primo Contact and updated primo username =" + contact.getUserName(), null);
        }
        else
        {
            String username;

            if(apiProfile.getCn() != null)
            {
                username = apiProfile.getCn();
            }
            else username = apiProfile.getUn();

            //We check in the database if we have a primo contact with the provided username.
            Contact existingContact = PrimoDatabase.getInstance().getPrimoContactByIdOrUsername(null, username);

            if(existingContact == null)
            {
                //Check if the HashMap has a contact with that contact id
                phoneContact = ContactCache.getInstance().findItemByContact(apiProfile.getCo());
                if(phoneContact != null)
                {
                    contact = new Contact(apiProfile);
                    // The new contact is linked to the address book entry through the profile's
                    // co, and the model contact returned by the database takes it as its device
                    // contact.
                    contact.setPhoneAbId(apiProfile.getCo());
                    com.ba.mobile.android.primo.contacts.model.Contact newPrimoContact = PrimoDatabase.getInstance().addPrimoContactIfAbsent(contact, DateTimeUtils.utcTimeMillis());

                    updateAvatarAndBroadcast(null, contact, contact.getCountryCode());

                    //Set the new contact as deviceContact of the new primo contact
                    newPrimoContact.setDeviceContact(contact);
                    //Update the hashMap with the new contact
                    ContactCache.getInstance().updateItem(newPrimoContact);

                    LogManager.getInstance().logWithError(Log.DEBUG, LOG_TAG, "Primo username  =" + contact.getUserName() +
                            " is connected with " + (newPrimoContact.getServerContact() != null ? newPrimoContact.getServerContact().getContactFullName() : "empty Full name"), null);
                }
                else
                {
                    addContact(apiProfile, msg);
                    LogManager.getInstance().logWithError(1, LOG_TAG, "IF THIS HAPPENED SOMETHING IS WRONG. We got primo contact which is not in our database" +
                            apiProfile.getCo() + " primo username is " + apiProfile.getUn(), null);
                }
            }
        }

        // With sendToServer set, a contact changed or linked here is marked sent and not queued;
        // the addContact fallback leaves contact null and uses its own queueing.
        if(msg.getData().getB().isSendToServer())
        {
            if(contact != null)
            {
                removeLocalContact(contact);
            }
        }
    }

    /**
     * The lookup by the address book id runs before rewriteContactData rewrites the rows for that
     * id. Afterwards the stored primo contact is pointed at the entry's co.
     */
    public synchronized void replaceContact(ContactEntry updatedContact, long updateTime, boolean deviceContact)
    {
        //So we are updating a contact from device address book
        //Get the contact from database to check if it is already inside

        Contact updatedContactForHashing = PrimoDatabase.getInstance().getPrimoContactByPhoneAbId(updatedContact.getCo());

        //Update the contact from phone address book (contact deleted + insert)
        rewriteContactData(updatedContact, updateTime, deviceContact);

        // When no primo contact was linked to the old entry, the rewrite is the whole change.
        if(updatedContactForHashing != null)
        {
            //We must update the contact inside primo list with deviceId too
            PrimoDatabase.getInstance().updatePrimoContactPhoneAbId(updatedContactForHashing, updatedContact.getCo());
        }

    }

    /**
     * Deletes the entry's contact, phone, email and social rows and its cached image by co, then
     * inserts the entry again, so old rows for that co do not remain beside the new ones.
     */
    private void rewriteContactData(ContactEntry contact, long updateTime, boolean deviceContact)
    {
        PrimoDatabase.getInstance().deletePhoneAbContact(contact.getCo());
        PrimoDatabase.getInstance().deleteContactPhoneNumbers(contact.getCo());
        PrimoDatabase.getInstance().deleteContactEmails(contact.getCo());
        PrimoDatabase.getInstance().deleteContactSocialNetwork(contact.getCo());

        FileManager.removeImage(PrimoApplication.getInstance().getApplicationContext(), contact.getCo());

        PrimoDatabase.getInstance().insertAddressBookContact(contact, updateTime, deviceContact);
        // The avatar is decoded from the entry's label and saved under its co.
        updateAvatarAndBroadcast(null, contact, contact.getCo());
    }
    
    /**
     * Deletes the phone, email and social rows before the contact row; any failure is logged at
     * debug level and swallowed, so the remaining deletes are skipped and the caller carries on.
     */
    public synchronized void removePrimoContact(Contact contact)
    {
    	try
        {
    		PrimoDatabase db = PrimoDatabase.getInstance();
    		
    		db.deleteContactPhoneNumbers(contact.getCo());
			db.deleteContactEmails(contact.getCo());
    		db.deleteContactSocialNetwork(contact.getCo());
            db.deletePrimoContact(contact.getCo());
        }
        catch(Throwable tr)
        {
            LogManager.getInstance().logWithError(Log.DEBUG, LOG_TAG, "removePrimoContact", tr);
        }
    }

    public synchronized void removeContactRecord(ContactEntry contact)
    {
        // Only calls markContactSent for the entry's co; no rows are deleted.
        PrimoDatabase.getInstance().markContactSent(contact.getCo());
    }

    public synchronized void removeLocalContact(Contact contact)
    {
        // Same as removeContactRecord, but takes a Contact; it marks the record sent and deletes
        // nothing.
        PrimoDatabase.getInstance().markContactSent(contact.getCo());
    }

    public synchronized void handlePicUpdate(final ServerMessage msg)
    {
        final String primoUsername = msg.getData().getB().getUn();
        String sendToServer = msg.getData().getB().getType();
        // The avatar is downloaded only when the message type is "pic", compared
        // case-insensitively; with any other type the stored message stays.
        if(sendToServer.equalsIgnoreCase("pic"))
        {
            downloadAvatar(primoUsername, msg);
        }
    }

    public void downloadAvatar(final String primoUsername, final ServerMessage message)
    {
        // Passed as the size argument of the image request.
        int size = 1;

        com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().getContactProfileImage(new ApiCallback()
        {
           @Override
           public void onSuccess(ApiResponse response)
           {
               AvatarResponse avatarResponse = (AvatarResponse) response;
               if(avatarResponse != null)
               {
                   // On a response with a URL, the cached device contact for the username takes
                   // the base64 data as label and the URL as notes, then its avatar is saved and a
                   // contactUpdate broadcast is sent; a username missing from the cache changes
                   // nothing.
                   if(avatarResponse.getUrl() != null)
                   {
                       com.ba.mobile.android.primo.contacts.model.Contact phoneContact = ContactCache.getInstance().getItemByKey(primoUsername);

                       if(phoneContact != null && phoneContact.getDeviceContact() != null)
                       {
                           Context appContext = PrimoApplication.getInstance().getApplicationContext();
                           phoneContact.getDeviceContact().setLabel(avatarResponse.getBase64_data());
                           phoneContact.getDeviceContact().setNotes(avatarResponse.getUrl());
                           updateAvatarAndBroadcast(null, phoneContact.getDeviceContact(), phoneContact.getDeviceContact().getCountryCode());

                           //Broadcast
                           //This will notify if there is a refresh needed in contact details.
                           LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("com.primo.mobile.android.app.contactUpdate"));
                       }
                   }
                   // The stored message is dropped for any non-null response, even one without a
                   // URL; a null message is allowed.
                   if(message != null)
                   {
                       UserPreferences.getInstance().removePpsWebSocketMessage(message);
                   }
               }

           }

           @Override
           public void onError(int errorCode, String errorMessage)
           {

           }
        }, primoUsername, size);
    }

    /**
     * The photo comes from the model contact when one is given, otherwise from decoding the
     * contact's base64 label. Only a bitmap that saves successfully writes its file path into the
     * contact's nickname. The avatar-changed broadcast is sent even when no photo was found,
     * carrying the picture path for contactId as its extra.
     */
    private void updateAvatarAndBroadcast(com.ba.mobile.android.primo.contacts.model.Contact phoneContact, ContactExtra contact, String contactId)
    {
        Bitmap contactPhoto = null;

        if(phoneContact != null)
        {
            contactPhoto = phoneContact.getPhoto();
        }
        else if(contact != null)
        {
            contactPhoto = ImageManager.decodeBase64(contact.getLabel());
        }

        if(contactPhoto != null)
        {
            //Save Avatar in "files"
            Bitmap savedAvatar = ImageManager.saveScaledBitmap(PrimoApplication.getInstance().getApplicationContext(), contactPhoto, contactId);

            //Get Avatar from "files"
            if(savedAvatar != null) contact.setNickname(ImageManager.getContactPicturePath(contactId));
        }

        //Broadcast contactId to update picture
        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).
                sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.onUserAvatarChanged").putExtra("contactId", ImageManager.getContactPicturePath(contactId)));
    }

    public void setBuddies(List<ContactRef> buddies)
    {
        this.buddies = buddies;
    }

    /**
     * Turns each stored ContactRef into a ServerMessage and hands it to MessageTaskManager with
     * false as the second argument, so a second call does nothing until setBuddies supplies more.
     */
    public void processBuddies()
    {
        if(buddies != null)
        {
            for(ContactRef ref : buddies)
            {
                ServerMessage msg = new ServerMessage(ref);
                LogManager.getInstance().logEntry(Log.DEBUG, -2, LOG_TAG, "processUserBuddies");
                MessageTaskManager.getInstance().processServerMessage(msg, false);
            }
            // The list is cleared in place, which also empties the list object the caller passed
            // to setBuddies.
            buddies.clear();
        }
    }
}
