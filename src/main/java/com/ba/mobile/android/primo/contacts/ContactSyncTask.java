/*
 * Reconciles the phone address book handed to the constructor with the copy stored in
 * PrimoDatabase, both locally and on the server. With no stored copy, all phone contacts are
 * uploaded and inserted as a first sync. Otherwise each phone contact is matched against the
 * stored list, first by trimmed user id and then by a name hash; unmatched ones get a second,
 * looser id match. Matched stored entries are taken out of listRemove, so whatever is left there
 * is deleted at the end. Changed contacts are replaced locally and sent in one update. Login is
 * rechecked inside the loops and before the delete and update step, and a ContactCache refresh is
 * scheduled on every path.
 */
package com.ba.mobile.android.primo.contacts;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.account.MessageTaskManager;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.request.AddAddressBookContactRequest;
import com.ba.mobile.android.primo.api.request.UpdateContactsRequest;
import com.ba.mobile.android.primo.api.server.message.ServerMessage;
import com.ba.mobile.android.primo.api.push.DeviceInfo;
import com.ba.mobile.android.primo.profile.ImageManager;
import com.ba.mobile.android.primo.prefs.FileManager;
import com.ba.mobile.android.primo.database.PrimoDatabase;
import com.ba.mobile.android.primo.util2.DateTimeUtils;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Compares the phone address book passed in with the stored one. It adds new contacts, updates
 * changed ones, removes those no longer on the phone, and reports uploads, additions, changes and
 * deletions to the server.
 */
public class ContactSyncTask implements Runnable {

    private static final String logTag = "b";
    /**
     * Phone contacts as passed in; matching sets their co from stored entries. When this is null
     * or empty, run only schedules the cache refresh.
     */
    final ArrayList<ContactEntry> phoneContacts;
    private int thumbnailSize;
    /**
     * Filled on the first hash and reused for all later hashes in this task.
     */
    private String deviceId = null;

    public ContactSyncTask(ArrayList<ContactEntry> phoneAddressBook, int thumbnailSize) {
        this.phoneContacts = phoneAddressBook;
        this.thumbnailSize = thumbnailSize;
    }

    @Override
    public void run() {
        // Elapsed time since boot, used only to log how long the pass took.
        long timeStartCompare = SystemClock.elapsedRealtime();
        LogManager.getInstance().logEntry(3, -1, logTag, "Compare contacts STARTED ");
        // get the contact list from DB
        PrimoDatabase database = PrimoDatabase.getInstance();
        if (null != this.phoneContacts && !this.phoneContacts.isEmpty()) {
            // One UTC time for the whole pass, so every contact checked, inserted or replaced in
            // this run gets the same checked time.
            long timeContactChecked = DateTimeUtils.utcTimeMillis();

            ArrayList<ContactEntry> listAddContact = new ArrayList<>();
            ArrayList<ContactEntry> listUpdateContact = new ArrayList<>();
            ArrayList<String> idsUpdateContact = new ArrayList<>();
            // Starts as every stored contact. Each match removes its entry, so after both passes
            // the list holds only contacts that are no longer on the phone.
            ArrayList<ContactEntry> listRemove = database.getPhoneAddressBook(true);
            if (listRemove == null || listRemove.isEmpty()) {
                LogManager.getInstance().logEntry(3, -1, logTag, "First time check phone address book! phoneBookContacts list is = " + (this.phoneContacts != null ? this.phoneContacts.size() : "null"));
                // if we don't have information about contacts, then we add all and send all via API
                sendContacts(this.phoneContacts, timeContactChecked, true, true);
            } else {
                LogManager.getInstance().logEntry(3, -1, logTag, "DatabaseContacts list is = " + listRemove.size());
                for (ContactEntry phoneContact : this.phoneContacts) {
                    // A logout stops the loop. Unvisited phone contacts are neither matched nor
                    // added, and the delete and update step below is skipped because it checks
                    // login again.
                    if (!AccountManager2.getInstance().isLoggedIn()) {
                        LogManager.getInstance().logEntry(3, -1, logTag, "We have break and DatabaseContacts list is = " + listRemove.size() + "Phone address book size is = " + (this.phoneContacts != null ? this.phoneContacts.size() : "null"));
                        break;
                    }
                    // compare by UUID own algorithm for what is uuid
                    String phoneHash = getContactHash(phoneContact);
                    String phoneContactId = phoneContact.getUserId();
                    if (phoneContactId != null) {
                        phoneContactId = phoneContactId.trim();
                    } else {
                        // A contact with no id can only match a stored entry through the hash
                        // branch.
                        logContact("CONTACT ID IS NULL", phoneContact);
                    }

                    boolean found = false;
                    // Index loop so the matched entry can be removed by position. The break right
                    // after each removal keeps the index from skipping an element.
                    for (int i = 0; i < listRemove.size(); i++) {
                        ContactEntry dbContact = listRemove.get(i);
                        String dbHash = getContactHash(dbContact);
                        String dbContactId = dbContact.getUserId();
                        if (dbContactId != null) {
                            dbContactId = dbContactId.trim();
                        }
                        // when we have updated phoneContact. This change only name of contact
                        if (dbContactId != null && phoneContactId != null && phoneContactId.equalsIgnoreCase(dbContactId)) {
                            // Same id but a different hash: the phone contact takes the stored co,
                            // so the update targets the record already known locally and on the
                            // server. Same hash: only the checked time is refreshed, and the image
                            // stored under the phone contact's own co is removed.
                            if (!phoneHash.equalsIgnoreCase(dbHash)) {
                                phoneContact.setCo(dbContact.getCo());
                                listUpdateContact.add(phoneContact);
                                idsUpdateContact.add(phoneContact.getCo());
                                LogManager.getInstance().logEntry(3, -1, logTag, "something is changed in contact databaseContact =  " + dbContact.getSearchableName() + " \n phoneContact =  " + phoneContact.getSearchableName());
                                logContact("U", dbContact);
                                logContact("U1", phoneContact);
                            } else {
                                // contacts have same hash value and userId. That is why we just update time
                                database.updateAddressBookCheckedTime(dbContact, timeContactChecked);
                                FileManager.removeImage(PrimoApplication.getInstance().getApplicationContext(), phoneContact.getCo());
                            }
                            listRemove.remove(i);
                            found = true;
                            break;
                        }
                        // same hash but the contact ID differs: keep the database entry and refresh it
                        else if (phoneHash.equalsIgnoreCase(dbHash)) {
                            logContact("THE SAME HASH", dbContact);
                            logContact("THE SAME HASH1", phoneContact);
                            // The stored entry keeps its co and gets the phone's id untrimmed, as
                            // returned by getUserId.
                            database.updateAddressBookPhoneContactId(dbContact, phoneContact.getUserId());
                            database.updateAddressBookCheckedTime(dbContact, timeContactChecked);
                            listRemove.remove(i);
                            found = true;
                            break;
                        }
                    }
                    // Neither the id nor the hash matched any stored entry that is still left, so
                    // the contact becomes a candidate for adding.
                    if (!found) {
                        // it means not found in database -> ADD
                        listAddContact.add(phoneContact);
                        logContact("ADD in check ADDLIST", phoneContact);
                    }
                }
                // The second pass can match something only when both the add list and the leftover
                // stored list are non-empty.
                if (!listAddContact.isEmpty()) {
                    if (!listRemove.isEmpty()) {
                        // if we the add list contacts exist in remove list contacts
                        for (int i = 0; i < listAddContact.size(); i++) {
                            ContactEntry phoneContact = listAddContact.get(i);
                            if (!AccountManager2.getInstance().isLoggedIn()) {
                                LogManager.getInstance().logEntry(3, -1, logTag, "We have break when we check ADDLIST!! DatabaseContacts list is = " + listRemove.size() + "ADD list size is = " + (listAddContact != null ? listAddContact.size() : "null"));
                                break;
                            }
                            String phoneHash = getContactHash(phoneContact);
                            String phoneContactId = phoneContact.getUserId();
                            if (phoneContactId != null) {
                                phoneContactId = phoneContactId.trim();
                            } else {
                                logContact("CONTACT ID IS NULL WHEN WE check ADDLIST ", phoneContact);
                            }
                            boolean foundName = false;
                            for (int j = 0; j < listRemove.size(); j++) {
                                ContactEntry dbContact = listRemove.get(j);
                                String dbHash = getContactHash(dbContact);
                                String databaseContactId = dbContact.getUserId();
                                if (databaseContactId != null) {
                                    databaseContactId = databaseContactId.trim();
                                }
                                // Looser than the first pass: the ids may be equal ignoring case,
                                // or either may contain the other (case-sensitive). For example,
                                // phone id "12" matches stored "123". Only the first stored entry
                                // that matches is taken.
                                if (databaseContactId != null && phoneContactId != null && (phoneContactId.equalsIgnoreCase(databaseContactId) || phoneContactId.contains(databaseContactId) || databaseContactId.contains(phoneContactId))) {
                                    LogManager.getInstance().logEntry(3, -1, logTag, "We found in ADD LIST the same conatcts " + dbContact.getSearchableName() + " \n phoneContact =  " + phoneContact.getSearchableName());
                                    if (!phoneHash.equalsIgnoreCase(dbHash)) {
                                        phoneContact.setCo(dbContact.getCo());
                                        listUpdateContact.add(phoneContact);
                                        idsUpdateContact.add(phoneContact.getCo());
                                        LogManager.getInstance().logEntry(3, -1, logTag, "something is changed in contact databaseContact =  " + dbContact.getSearchableName() + " \n phoneContact =  " + phoneContact.getSearchableName());
                                        logContact("U", dbContact);
                                        logContact("U1", phoneContact);
                                    } else {
                                        // contacts have same hash value and userId. That is why we just update time
                                        database.updateAddressBookCheckedTime(dbContact, timeContactChecked);
                                        FileManager.removeImage(PrimoApplication.getInstance().getApplicationContext(), phoneContact.getCo());
                                    }
                                    listRemove.remove(j);
                                    foundName = true;
                                    break;
                                }
                            }
                            if (foundName) {
                                // we remove contacts from listAddContact if we have found the same inner remove list
                                listAddContact.remove(i);
                                // Removing at i shifts the next contact into slot i, so i is
                                // stepped back to check that contact next.
                                i--;
                            }
                        }
                        // Two or more contacts go through sendContacts with an upload task. Zero
                        // or one go through addContact, which has no login check.
                        if (listAddContact.size() > 1) {
                            sendContacts(listAddContact, timeContactChecked, true, false);
                            logContacts("SEND CONTACT in ADDLIST", listAddContact);
                        } else {
                            for (ContactEntry phoneContact : listAddContact) {
                                addContact(phoneContact, timeContactChecked);
                            }
                        }
                    } else {
                        if (listAddContact.size() > 1) {
                            sendContacts(listAddContact, timeContactChecked, true, false);
                            logContacts("SEND CONTACT in check ADDLIST", listAddContact);
                        } else {
                            for (ContactEntry phoneContact : listAddContact) {
                                addContact(phoneContact, timeContactChecked);
                            }
                        }
                    }
                }
                // When logged out, the leftover and changed lists are dropped; adds already made
                // in this pass remain.
                if (AccountManager2.getInstance().isLoggedIn()) {
                    LogManager.getInstance().logEntry(3, -1, logTag, "Compare check phone address book");
                    LogManager.getInstance().logEntry(3, -1, logTag, "Remove list is = " + (listRemove != null ? listRemove.size() : "null"));
                    removeContacts(listRemove);
                    logContacts("REMOVE", listRemove);
                    updateContacts(listUpdateContact, idsUpdateContact, timeContactChecked);
                    logContacts("UPDATE", listUpdateContact);
                }
            }
        }
        // Reached on every path, including empty input and a logout part way through.
        ContactCache.getInstance().scheduleRefresh();
        LogManager.getInstance().logEntry(3, -1, logTag, "Compare contacts ENDED time = " + (SystemClock.elapsedRealtime() - timeStartCompare) + "ms");
    }

    private void logContacts(String prefix, ArrayList<ContactEntry> contacts) {
        if (contacts != null && !contacts.isEmpty()) {
            for (ContactEntry entry : contacts) {
                logContact(prefix, entry);
            }
        }
    }

    /**
     * Null contacts are skipped rather than logged.
     */
    private void logContact(String prefix, ContactEntry contact) {
        if (null != contact) {
            LogManager.getInstance().logEntry(3, -1, logTag, prefix + " contact = " + contact.getSearchableName() + " ; contact ID = " + contact.getUserId());
        }
    }

    /**
     * For example, the same searchable name on the same device always gives the same string. The
     * name's int hash fills the low half of the UUID and the device id's hash fills the high half.
     */
    private String getContactHash(ContactEntry contact) {
        return buildContactUuid(contact.getSearchableName().hashCode());
    }

    private String buildContactUuid(long contactHash) {
        if (this.deviceId == null) {
            this.deviceId = DeviceInfo.getHardwareDeviceUuid(PrimoApplication.getInstance().getApplicationContext());
        }
        return new UUID(this.deviceId.hashCode(), contactHash).toString();
    }

    /**
     * Every leftover entry is removed from the database and its image deleted. Only entries with
     * sync state 1, the state set once the server has the contact, are listed in the single
     * "delete_contacts" message.
     */
    private void removeContacts(ArrayList<ContactEntry> removeContacts) {
        if (removeContacts != null && !removeContacts.isEmpty()) {
            List<String> listContactIds = new ArrayList<>();
            for (ContactEntry contact : removeContacts) {
                if (contact.getSyncState() == 1) {
                    listContactIds.add(contact.getCo());
                }
                PrimoDatabase.getInstance().removePhoneAbContact(contact);
                FileManager.removeImage(PrimoApplication.getInstance().getApplicationContext(), contact.getCo());
            }
            if (listContactIds != null && !listContactIds.isEmpty()) {
                ServerMessage message = new ServerMessage(listContactIds, "delete_contacts");
                LogManager.getInstance().logEntry(3, -1, logTag, "removeContactFromDatabaseAndSendToServer");
                MessageTaskManager.getInstance().processServerMessage(message, false);
            }
        }
    }

    /**
     * Does nothing when the list is empty or the user is logged out. The upload task is started
     * once for the whole list; then each entry is inserted locally and its photo saved, and a
     * logout stops the local inserts at the current entry.
     */
    private void sendContacts(ArrayList<ContactEntry> listAddContact, long timeContactChecked, boolean deviceContact, boolean isFirstTime) {
        if (null != listAddContact && !listAddContact.isEmpty()) {
            if (AccountManager2.getInstance().isLoggedIn()) {
                new com.ba.mobile.android.primo.tasks.ContactSyncTask(ContactSyncManager.getInstance().toApiContacts(listAddContact), true).execute(isFirstTime);
                for (ContactEntry contactEntry : listAddContact) {
                    if (!AccountManager2.getInstance().isLoggedIn()) {
                        break;
                    }
                    PrimoDatabase.getInstance().insertAddressBookContact(contactEntry, timeContactChecked, deviceContact);
                    // A photo is tried only when a thumbnail uri exists. The full contact photo is
                    // read first, and the thumbnail decoded at thumbnailSize square is the
                    // fallback.
                    if (contactEntry.getThumbnailUri() != null) {
                        Bitmap bitmap = loadContactPhoto(contactEntry.getPhotoUri());
                        if (bitmap == null) {
                            bitmap = loadThumbnail(contactEntry.getThumbnailUri(), thumbnailSize);
                        }

                        if (null != bitmap) {
                            ImageManager.saveScaledBitmap(PrimoApplication.getInstance().getApplicationContext(), bitmap, contactEntry.getCo());
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the one contact to the server and saves it with no login check, unlike sendContacts.
     * Photo handling matches sendContacts.
     */
    private void addContact(ContactEntry contact, long timeContactChecked) {
        ArrayList<ContactEntry> single = new ArrayList<>();
        single.add(contact);
        com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().addAddressBookContact(
                answer("addAddressBookContact", single), new AddAddressBookContactRequest(ContactSyncManager.getInstance().toApiContacts(single).get(0)));
        // The server request is already queued before this local save, and its success callback
        // marks the contact sent by co.
        PrimoDatabase.getInstance().saveAddressBookContact(contact, timeContactChecked, true);
        if (contact.getThumbnailUri() != null) {
            Bitmap bitmap = loadContactPhoto(contact.getPhotoUri());
            if (bitmap == null) {
                bitmap = loadThumbnail(contact.getThumbnailUri(), thumbnailSize);
            }

            if (null != bitmap) {
                ImageManager.saveScaledBitmap(PrimoApplication.getInstance().getApplicationContext(), bitmap, contact.getCo());
            }
        }
    }

    /**
     * Each contact is replaced through ContactSyncManager and its saved image refreshed, then the
     * changed contacts go to the server in one update.
     */
    private void updateContacts(List<ContactEntry> contacts, List<String> contactIds, long timeContactChecked) {
        if (null != contacts && !contacts.isEmpty()) {
            for (ContactEntry contact : contacts) {
                updateContact(contact, timeContactChecked);
            }
            // One request carries every changed contact. Its callback marks each one sent by the
            // co set during matching.
            com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().updateAddressBookContacts(
                    answer("updateAddressBookContacts", contacts), new UpdateContactsRequest(contacts));
            LogManager.getInstance().logEntry(3, -1, logTag, "updateContactsInDatabaseAndSentToServer");
        }
    }

    /**
     * A null entry is only logged; the rest of the list is still processed.
     */
    private void updateContact(ContactEntry contact, long timeContactChecked) {
        if (null != contact) {
            ContactSyncManager.getInstance().replaceContact(contact, timeContactChecked, true);
            if (contact.getThumbnailUri() != null) {
                Bitmap bitmap = loadContactPhoto(contact.getPhotoUri());
                if (bitmap == null) {
                    bitmap = loadThumbnail(contact.getThumbnailUri(), thumbnailSize);
                }

                if (null != bitmap) {
                    ImageManager.saveScaledBitmap(PrimoApplication.getInstance().getApplicationContext(), bitmap, contact.getCo());
                }
            }
        } else {
            LogManager.getInstance().logWithError(3, logTag, "update contact no found. Something is wrong !!", null);
        }
    }

    /**
     * A callback for the server's answer to a change already made locally: failures are only logged; once the
     * server has the contacts, they are marked as sent (sync state 1), so that a later removal is reported.
     */
    private static ApiCallback answer(final String call, final List<ContactEntry> contacts) {
        // The callback holds the same list object it was given, so marking on success uses each
        // contact's co as it stands when the answer arrives.
        return new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                for (ContactEntry contact : contacts) {
                    PrimoDatabase.getInstance().markContactSent(contact.getCo());
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                LogManager.getInstance().logWithError(3, logTag, call + " " + message, null);
            }
        };
    }

    /**
     * Opens the uri read-only and decodes it downsampled to fit a size × size box. It returns null
     * when the file is missing or no descriptor is available, and the descriptor is closed in the
     * finally block on every path.
     */
    public static Bitmap loadThumbnail(String photoUri, int size) {
        AssetFileDescriptor afd = null;
        try {
            Uri thumbUri = Uri.parse(photoUri);
            afd = PrimoApplication.getInstance().getApplicationContext().getContentResolver().openAssetFileDescriptor(thumbUri, "r");

            if (afd != null) {
                FileDescriptor fd = afd.getFileDescriptor();
                if (fd != null) {
                    return decodeSampledBitmap(fd, size, size);
                }
            }
            return null;
        } catch (FileNotFoundException e) {
            return null;
        } finally {
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
    }

    /**
     * Any failure while opening or decoding is logged and gives null, so callers fall back to the
     * thumbnail. The stream is closed even if decoding throws.
     */
    private static Bitmap loadContactPhoto(Uri photoUri) {
        Bitmap bitmap = null;
        try {
            InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(PrimoApplication.getInstance().getApplicationContext().getContentResolver(), photoUri);
            if (is != null) {
                try {
                    bitmap = BitmapFactory.decodeStream(is);
                } finally {
                    is.close();
                }
            }
        } catch (Exception ex) {
            LogManager.getInstance().logWithCodeError(1, -1, logTag, "decodeStream", ex);
        }
        return bitmap;
    }

    /**
     * Decodes twice from the same descriptor: the first pass fills only the image size into
     * options, and the second decodes pixels with the sample size worked out from it.
     */
    public static Bitmap decodeSampledBitmap(FileDescriptor fd,
                                             int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFileDescriptor(fd, null, options);
    }

    public static int calculateSampleSize(BitmapFactory.Options options, int desiredWidth, int desiredHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // When both sides already fit, the sample size stays 1 and the image is decoded at full
        // size.
        if (height > desiredHeight || width > desiredWidth) {

            // Calculate ratios of height and width to requested height and
            // width
            final int heightRatio = Math.round((float) height / (float) desiredHeight);
            final int widthRatio = Math.round((float) width / (float) desiredWidth);

            // Choose the smallest ratio as inSampleSize value, this will
            // guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

            // This offers some additional logic in case the image has a
            // strange
            // aspect ratio. For example, a panorama may have a much larger
            // width than height. In these cases the total pixels might still
            // end up being too large to fit into memory. So we should be more
            // aggressive with sample down the image (=larger inSampleSize).

            final float totalPixels = width * height;

            // Anything more than 2x the requested pixels we'll sample down
            // further
            final float totalReqPixelsCap = desiredWidth * desiredHeight * 2;

            // Example: a 1000×100 image with 96×96 requested gives ratios round(1.04)=1 and
            // round(10.42)=10, so the start is 1. The cap is 96×96×2 = 18432 pixels: 100000/1 is
            // over it, 100000/4 = 25000 is over it, and 100000/9 ≈ 11111 is under it, so the
            // result is 3.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }

}
