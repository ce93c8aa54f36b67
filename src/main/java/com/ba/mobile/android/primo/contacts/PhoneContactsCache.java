/*
 * Keeps a process-wide cache of the device's phone-book contacts, built from several
 * contacts-provider queries and then handed to a background sync task. Once contacts permission is
 * granted, loadContacts posts the work to the phone-book handler thread. There parseContacts runs
 * six queries and merges their rows into contactsByKey, keyed by contact ID. Base contacts are
 * read first, then names, emails, postal addresses, birthdays and phone numbers, and most readers
 * only enrich entries that already exist. The loading and pendingReload flags fold overlapping
 * load requests into one extra pass. getInstance and reset control the lifetime of the singleton
 * and of its single-thread sync executor.
 */
package com.ba.mobile.android.primo.contacts;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.ThreadManager;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.api.account2.Contact;
import com.ba.mobile.android.primo.permission.PermissionManager;
import com.ba.mobile.android.primo.permission.PermissionResultListener;
import com.ba.mobile.android.primo.util2.CountryRegistry;
import com.ba.mobile.android.primo.util2.DeviceUtils;
import com.ba.mobile.android.primo.util2.ScreenManager;
import com.crashlytics.android.Crashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhoneContactsCache {

    private static final String tag = "" + PhoneContactsCache.class.getSimpleName();

    /**
     * Application context, so the cache never holds on to a short-lived activity context;
     * registerObserver assigns it again.
     */
    private Context context = PrimoApplication.getInstance().getApplicationContext();
    private ExecutorService executor;
    /**
     * Keyed by the contacts-provider contact ID as a string. It is null until the first load
     * begins and gets a fresh map on every load.
     */
    private HashMap<String, ContactEntry> contactsByKey = null;
    /**
     * Sorted view built lazily by getSortedContacts; once built it is reused.
     */
    private ArrayList<ContactEntry> sortedContacts = null;
    /**
     * Activity from the last beginLoad; startSync uses it to measure the list item height.
     */
    private Activity activity;
    private ContactChangeObserver contactObserver;
    private boolean unused = false;
    /**
     * Set while parseContacts is merging rows. A second request arriving meanwhile only sets
     * pendingReload, and that request is replayed once the current pass ends.
     */
    private boolean loading = false;
    private boolean pendingReload = false;

    private static PhoneContactsCache instance;
    /**
     * Birthday formats tried in this order, and the first one that parses wins. For example, "May
     * 17, 1990" fails the first three patterns and is parsed by "MMM d, yyyy".
     */
    private static final SimpleDateFormat[] dateFormats = new SimpleDateFormat[] {
            new SimpleDateFormat("yyyy-MM-dd", Locale.US),
            new SimpleDateFormat("--MM-dd", Locale.US),
            new SimpleDateFormat("d MMM yyyy", Locale.US),
            new SimpleDateFormat("MMM d, yyyy", Locale.US),
            new SimpleDateFormat("dd.MM.yyyy", Locale.US)
    };
    /**
     * Output pattern for birthdays, e.g. 17 May 1990 becomes "19900517".
     */
    private static final SimpleDateFormat primoDateFormat = new SimpleDateFormat("yyyyMMdd");

    /**
     * Registers the change observer first, then makes sure an account of the app's own type exists
     * for the current username, and creates the sync executor last. No account is created while
     * the username is null or empty. If adding the account fails, the failure is only logged and
     * construction continues.
     */
    private PhoneContactsCache() {
        registerObserver();
        //check if a primo phone contact account exists
        //if not, add one
        final String username = AccountManager2.getInstance().getUsername2();
        if (!checkIfAccountExists() && username != null && !username.isEmpty()) {
            Account newAccount = new Account(username, "com.primo.mobile.android.app");
            try {
                android.accounts.AccountManager am = android.accounts.AccountManager.get(context);
                am.addAccountExplicitly(newAccount, "primoPassword", null);
            } catch (Exception e) {
                Crashlytics.log("PhoneContactsCache constructor : " + e.getLocalizedMessage());
                Crashlytics.logException(e);
            }
        }
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Lazily creates the singleton on first use; after reset the next call builds a fresh
     * instance, with a new observer registration and a new executor.
     */
    public static PhoneContactsCache getInstance() {
        if (null == instance) {
            instance = new PhoneContactsCache();
        }
        return instance;
    }

    /**
     * The finally block drops the instance even if clearing throws, so the next getInstance always
     * starts from scratch.
     */
    public static void reset() {
        try {
            PhoneContactsCache.clearCache();
        } finally {
            PhoneContactsCache.instance = null;
        }
    }

    private static void clearCache() {
        if (null != PhoneContactsCache.instance) {
            if (null != PhoneContactsCache.instance.sortedContacts) {
                PhoneContactsCache.instance.sortedContacts.clear();
            }
            if (null != PhoneContactsCache.instance.contactsByKey) {
                PhoneContactsCache.instance.contactsByKey.clear();
            }
            if (null != PhoneContactsCache.instance.executor) {
                // shutdownNow discards queued sync tasks and interrupts a running one; the
                // executor cannot be reused afterwards.
                PhoneContactsCache.instance.executor.shutdownNow();
            }
        }
    }

    /**
     * Returns true only when an account matches both the app's account type and the current
     * username, compared without regard to case. A SecurityException counts as no match, so the
     * constructor will then try to add the account.
     */
    private boolean checkIfAccountExists() {
        try {
            android.accounts.AccountManager am = android.accounts.AccountManager.get(context);
            Account[] accounts = am.getAccounts();
            if (null != accounts && accounts.length > 0) {
                for (Account ac : accounts) {
                    if (ac.type.equalsIgnoreCase("com.primo.mobile.android.app") && ac.name.equalsIgnoreCase(AccountManager2.getInstance().getUsername2())) {
                        return true;
                    }
                }
            }
        } catch (SecurityException e) {
            Crashlytics.log("PhoneContactsCache checkIfAccountExist : " + e.getLocalizedMessage());
            Crashlytics.logException(e);
            return false; // assume no account
        }
        return false;
    }

    /**
     * registerObserver
     * Registers a content observer on the phone contacts once the contacts permission is granted
     */
    public void registerObserver() {
        context = PrimoApplication.getInstance().getApplicationContext();

        // Permission requests need an activity, so with no current activity no observer is
        // registered and this method can be called again later.
        Activity activity = PrimoApplication.getInstance().getCurrentActivity();
        if (null == activity) {
            return;
        }

        // ensure we have permission
        PermissionManager.getInstance().requestContactsPermission(activity, 142, new PermissionResultListener() {
            @Override
            public void onGranted(int requestCode) {

                // The observer is delivered on the phone-book handler and registered for the whole
                // contacts tree, because the descendant flag is true.
                contactObserver = new ContactChangeObserver(ThreadManager.getInstance().getPhoneBookHandler(), context);
                context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactObserver);

            }

            @Override
            public void onDenied(int requestCode) {
                // nothing to do
            }
        });

    }

    /**
     * Does nothing without an activity. Otherwise it asks for contacts permission with request
     * code 142 and starts loading only once permission is granted; a denial leaves the cache as it
     * was.
     */
    public void loadContacts(final Activity activity) {

        if (null == activity) {
            return;
        }

        PermissionManager.getInstance().requestContactsPermission(activity, 142, new PermissionResultListener() {
            @Override
            public void onGranted(int requestCode) {
                beginLoad(activity);
            }

            @Override
            public void onDenied(int requestCode) {
                // nothing to do
            }
        });
    }

    /**
     * Skips activities that are already destroyed; isDestroyed exists only from API 17, so older
     * devices skip that check.
     */
    private void beginLoad(Activity activity) {

        if (null == activity) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (activity.isDestroyed()) {
                return;
            }
        }

        this.activity = activity; // set activity for callbacks

        // Posting to the phone-book handler keeps the provider queries off the main thread, which
        // parseContacts checks for.
        ThreadManager.getInstance().getPhoneBookHandler().post(
                new Runnable() {
                    public void run() {

                        // Starting each load from an empty map ensures that contacts deleted since
                        // the last load do not survive into the new one.
                        contactsByKey = new HashMap<String, ContactEntry>();
                        parseContacts();

                    }
                });

    }

    /**
     * Merges all query results into contactsByKey on the phone-book handler thread. If a reload is
     * already pending it returns at once, so any number of overlapping requests cause at most one
     * extra pass.
     */
    private void parseContacts() {

        ThreadManager.getInstance().warnIfOnMainThread("parseContacts", tag);

        if (pendingReload) {
            return;
        }

        // action this later - immediately return
        if (loading) {
            pendingReload = true;
            return;
        }

        loading = true;

        try {
            // Only contacts that have a phone number seed the map; the other queries select Data
            // rows by their mimetype column.
            MatrixCursor contactsCursor = (MatrixCursor) new ProjectionCursorLoader(
                    context, ContactQuery.CONTENT_URI, ContactQuery.PROJECTION, ContactsContract.Contacts.HAS_PHONE_NUMBER + " = '1'",
                    null, "sort_key").loadRows();
            MatrixCursor nameCursor = (MatrixCursor) new ProjectionCursorLoader(
                    context, NameQuery.CONTENT_URI, NameQuery.PROJECTION, ContactsContract.CommonDataKinds.StructuredName.MIMETYPE
                    + "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'",
                    null, "sort_key").loadRows();
            MatrixCursor emailCursor = (MatrixCursor) new ProjectionCursorLoader(
                    context, EmailQuery.CONTENT_URI, EmailQuery.PROJECTION, ContactsContract.CommonDataKinds.StructuredName.MIMETYPE
                    + "='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'",
                    null, "sort_key").loadRows();
            MatrixCursor addressesCursor = (MatrixCursor) new ProjectionCursorLoader(
                    context, PostalAddressQuery.CONTENT_URI, PostalAddressQuery.PROJECTION,
                    ContactsContract.CommonDataKinds.StructuredName.MIMETYPE
                    + "='" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'",
                    null, "sort_key").loadRows();
            // Only Event rows whose type is birthday are selected, so other dates such as
            // anniversaries are not read.
            MatrixCursor birthdaysCursor = (MatrixCursor) new ProjectionCursorLoader(
                    context, DataQuery.CONTENT_URI, DataQuery.PROJECTION, ContactsContract.CommonDataKinds.StructuredName.MIMETYPE
                    + "='" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "' AND "
                    + ContactsContract.CommonDataKinds.Event.TYPE + '=' + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY,
                    null, "sort_key").loadRows();

            MatrixCursor phoneCursor = (MatrixCursor) new ProjectionCursorLoader(
                    context, PhoneQuery.CONTENT_URI, PhoneQuery.PROJECTION, ContactsContract.CommonDataKinds.StructuredName.MIMETYPE
                    + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'",
                    null, "sort_key").loadRows();


            // initial queries for basic info
            readBaseContacts(contactsCursor);
            readContactNames(nameCursor);
            readEmails(emailCursor);
            readPostalAddresses(addressesCursor);
            readBirthdays(birthdaysCursor);

            // heavy lifting performed next
            readPhoneNumbers(phoneCursor);

            // hand the parsed contacts to the background sync task
            startSync();

        } catch (Throwable t) {

            // Any failure, including one inside a reader, ends this pass with the map only partly
            // filled and skips the sync.
            LogManager.getInstance().logWithError(3, tag, "init", t);

        }

        // Cleared after the try/catch, so a failed pass does not block later loads.
        loading = false;

        // Replays exactly one deferred request; the recursive call can set pendingReload again
        // only if another request arrives during that pass.
        if (pendingReload) {
            pendingReload = false;
            parseContacts();
        }

    }



    /**
     * Copies the current entries so the sync task works on its own list, and passes the list item
     * height measured from the stored activity. The single-thread executor runs sync tasks one at
     * a time in the order they are submitted. The boolean result is always false, and
     * parseContacts ignores it.
     */
    private boolean startSync() {
        ArrayList<ContactEntry> contacts = new ArrayList<ContactEntry>(contactsByKey.values());
        int contactListItemHeightDp = ScreenManager.getListItemHeight(activity);
        ContactSyncTask task = new ContactSyncTask(contacts, contactListItemHeightDp);
        executor.execute(task);
        return false;
    }



    /**
     * readBaseContacts
     * Iterates through the contact cursor and adds an entry for every contact that has a phone number
     *
     * @param cursor contacts cursor
     */
    private void readBaseContacts(MatrixCursor cursor) {
        if (null != cursor) {
            while (cursor.moveToNext()) {
                // Column indices follow ContactQuery.PROJECTION: ID, lookup key, timestamp,
                // has-phone flag.
                String contactId = cursor.getString(0);
                String lookupKey = cursor.getString(1);
                long lastUpdated = cursor.getLong(2);
                int hasPhoneNumber = cursor.getInt(3);

                // This repeats the query's own has-phone filter, so a row without a phone number
                // never creates an entry.
                if (hasPhoneNumber == 1) {
                    ContactEntry contactEntry = new ContactEntry(lookupKey, lastUpdated, context);
                    contactsByKey.put(contactId, contactEntry);
                }

            }
        }
    }

    /**
     * Applies name rows to contacts using NameQuery column positions. Index 7 is the starred
     * column and index 12 the thumbnail.
     */
    private void readContactNames(MatrixCursor cursor) {
        if (null != cursor) {
            while (cursor.moveToNext()) {
                String accountType = cursor.getString(3);
                String accountName = cursor.getString(6);
                String firstName = cursor.getString(0);
                String middleName = cursor.getString(2);
                String lastName = cursor.getString(1);
                String faveExtra = cursor.getString(7);
                String contactId = cursor.getString(5);
                ContactEntry contactEntry = contactsByKey.get(contactId);

                boolean addContact = false;
                //check for primo contact
                if (null != accountType && accountType.equalsIgnoreCase("com.primo.mobile.android.app") && accountName.equalsIgnoreCase(AccountManager2.getInstance().getUsername2())) {
                    addContact = true;
                    // if we don't have an existing contact entry, create one
                    if (null == contactEntry) {
                        contactEntry = new ContactEntry(cursor.getString(4), cursor.getLong(10), context);
                    }

                    // primo contacts always get their photo data
                    contactEntry.setThumbnailUri(cursor.getString(12));
                    // The lookup URI is built from the contact ID (index 5) and the lookup key.
                    contactEntry.setPhotoUri(ContactsContract.Contacts.getLookupUri(cursor.getLong(5), cursor.getString(4)));
                }

                // Other accounts' rows are applied only to contacts that have a phone number and
                // are already in the map.
                boolean hasPhoneNumber = Integer.parseInt(cursor.getString(8)) == 1;

                if ((hasPhoneNumber && contactEntry != null) || addContact) {

                    // Blank name parts are skipped so they never replace a value set by an earlier
                    // row for the same contact.
                    if (firstName != null && !firstName.trim().isEmpty()) {
                        contactEntry.setFn(firstName);
                    }

                    if (middleName != null && !middleName.trim().isEmpty()) {
                        contactEntry.setMn(middleName);
                    }

                    if (lastName != null && !lastName.trim().isEmpty()) {
                        contactEntry.setLn(lastName);
                    }

                    contactEntry.setFa(faveExtra); // favourite in phone book
                    contactsByKey.put(contactId, contactEntry);
                }
            }
        }
    }

    /**
     * Every non-blank email row for a known contact is passed to setEm and is also appended to the
     * alternate list, so the list holds all emails in row order. Rows for unknown contacts are
     * ignored.
     */
    private void readEmails(MatrixCursor cursor) {
        if (null != cursor) {
            while (cursor.moveToNext()) {
                String email = cursor.getString(0);
                String contactId = cursor.getString(1);
                ContactEntry contactEntry = contactsByKey.get(contactId);
                if (null != contactEntry && null != email && !email.trim().isEmpty()) {
                    contactEntry.setEm(email); // set email
                    contactEntry.getAltEmails().add(email); // populate alt array
                }
                if (null != contactEntry) {
                    contactsByKey.put(contactId, contactEntry);
                }
            }
        }
    }

    /**
     * Each address field is taken from the first row that supplies a usable value for it,
     * independently of the other fields. A country rejected by isValidCountryCode is skipped, so a
     * later row can still provide one.
     */
    private void readPostalAddresses(MatrixCursor cursor) {
        if (null != cursor) {
            while (cursor.moveToNext()) {
                String city = cursor.getString(2);
                String country = cursor.getString(1);
                String state = cursor.getString(3);
                String zip = cursor.getString(4);
                String contactId = cursor.getString(5);
                ContactEntry contactEntry = contactsByKey.get(contactId);

                if (null != contactEntry) {

                    // only set if nothing entered already by this list
                    if (null == contactEntry.getRc() && null != city) {
                        contactEntry.setRc(city);
                    }

                    // only set if nothing entered already by this list
                    if (null == contactEntry.getCr() && null != country && CountryRegistry.getInstance().isValidCountryCode(country)) {
                        contactEntry.setCr(country);
                    }

                    // only set if nothing entered already by this list
                    if (null == contactEntry.getSr() && null != state && !state.trim().isEmpty()) {
                        contactEntry.setSr(state);
                    }

                    // only set if nothing entered already by this list
                    if (null == contactEntry.getZi() && null != zip && !zip.isEmpty()) {
                        contactEntry.setZi(zip);
                    }

                    contactsByKey.put(contactId, contactEntry);
                }
            }
        }
    }

    /**
     * Only the first birthday row with a value is converted. A value no format can parse yields
     * null, so the next row for that contact gets a chance.
     */
    private void readBirthdays(MatrixCursor cursor) {
        if (null != cursor) {
            while (cursor.moveToNext()) {
                String birthday = cursor.getString(0);
                String contactId = cursor.getString(1);

                ContactEntry contactEntry = contactsByKey.get(contactId);

                if (null != contactEntry) {
                    //capture birthday date
                    if (null == contactEntry.getDb() && null != birthday) {
                        contactEntry.setDb(toPrimoDate(birthday.toUpperCase()));
                    }
                    contactsByKey.put(contactId, contactEntry);
                }
            }
        }
    }

    /**
     * Phone rows fill three slots in row order, and every number goes into the alternate list. For
     * example, numbers A, B, C and D give slots A, B and C, with all four in the list.
     */
    private void readPhoneNumbers(MatrixCursor cursor) {
        if (null != cursor) {
            while (cursor.moveToNext()) {
                String phone = cursor.getString(2);
                String thumbPhotoUri = cursor.getString(4);
                String contactId = cursor.getString(3);
                ContactEntry contactEntry = contactsByKey.get(contactId);

                if (null != contactEntry) {

                    if (phone != null && !phone.trim().isEmpty()) {
                        // only set if nothing entered already by this list
                        if (null == contactEntry.getM1()) {
                            contactEntry.setM1(phone);
                        }else if(null == contactEntry.getM2()) {
                            contactEntry.setM2(phone);
                        }else if(null == contactEntry.getM3()) {
                            contactEntry.setM3(phone);
                        }
                        //populate the alt array
                        contactEntry.getAltPhones().add(phone);
                    }

                    try {
                        // only set if nothing entered already by this list
                        if (null == contactEntry.getThumbnailUri() && null != thumbPhotoUri) {
                            contactEntry.setThumbnailUri(thumbPhotoUri);
                        }
                    } catch (Exception e) {
                        LogManager.getInstance().logWithError(1, tag, "parseContactPhoneQueryInHashMap" +
                                " BitMap error contact="+ contactEntry.getContactFullName(), e);
                    }

                    // Rebuilt from the contact ID (index 3) and lookup key (index 1) on each row,
                    // so every phone row of a contact gives the same URI.
                    contactEntry.setPhotoUri(ContactsContract.Contacts.getLookupUri(cursor.getLong(3), cursor.getString(1)));

                    contactsByKey.put(contactId, contactEntry);
                }
            }
        }
    }

    /**
     * Returns null before any load has started. Otherwise it builds the sorted list once from the
     * map, ordered by full name without regard to case, and returns that same list on later calls.
     */
    public ArrayList<ContactEntry> getSortedContacts() {
        if (contactsByKey != null) {
            if(sortedContacts == null) {
                sortedContacts = new ArrayList<ContactEntry>(contactsByKey.values());
                try {
                    // ContactEntry values are compared as Contact. Whenever either side or either
                    // name is null, the comparator returns 1.
                    Collections.sort(sortedContacts, new Comparator<Contact>() {
                        @Override
                        public int compare(Contact lhs, Contact rhs) {
                            if (lhs != null && rhs != null && lhs.getContactFullName() != null && rhs.getContactFullName() != null) {
                                return lhs.getContactFullName().compareToIgnoreCase(rhs.getContactFullName());
                            } else {
                                return 1;
                            }
                        }
                    });
                } catch (Exception ex) {
                    LogManager.getInstance().logWithError(3, tag,"Sort error",ex);
                }
            }
            return sortedContacts;
        } else {
            return null;
        }
    }

    /**
     * Tries each format in dateFormats until one parses and reformats the result as yyyyMMdd. For
     * example, "1990-05-17" gives "19900517". A yearless "--05-17" has no year, so it takes the
     * formatter's default year, 1970, and gives "19700517". Returns null for null or unparseable
     * input, and logs only the unparseable case.
     */
    private String toPrimoDate(String humanString) {
        boolean parsed = false;
        String primoDate = null;

        if (null != humanString) {
            for (SimpleDateFormat format : dateFormats) {
                try {
                    Date date = format.parse(humanString);
                    primoDate = primoDateFormat.format(date);
                    parsed = true;
                    break;
                } catch (ParseException e) {
                    // try the next format
                }
            }

            if (!parsed) {
                LogManager.getInstance().logWithError(1, tag, "returnDateInPrimoFormat not found date " + humanString, null);
            }
        }
        return primoDate;
    }

    /**
     * Registered by registerObserver on the contacts tree. onChange only delegates to the base
     * class, so a change notification does not start a reload here.
     */
    private class ContactChangeObserver extends ContentObserver {

        private Context context;

        //listens for change on phone contacts
        public ContactChangeObserver(Handler handler, Context context)
        {
            super(handler);
            this.context = context;
        }

        @Override
        @TargetApi(18)
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
        }
    }

    /**
     * Column positions are fixed: index 0 is the address and index 1 the contact ID, as readEmails
     * expects.
     */
    public interface EmailQuery {
        String[] PROJECTION = {
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID
        };

        // We only want email addresses
        Uri CONTENT_URI = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
    }

    /**
     * Indices used by readPhoneNumbers: 1 lookup key, 2 number, 3 contact ID, 4 thumbnail.
     */
    public interface PhoneQuery {
        String[] PROJECTION = {
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
        };

        Uri CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    }

    /**
     * Reordering these columns would break the fixed indices in readContactNames. The timestamp
     * column at index 10 is chosen by DeviceUtils.usesLastUpdatedTimestamp when the interface is
     * initialised.
     */
    public interface NameQuery {
        @SuppressLint("InlinedApi")
        String[] PROJECTION = {
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                ContactsContract.RawContacts.ACCOUNT_TYPE,
                ContactsContract.CommonDataKinds.StructuredName.LOOKUP_KEY,
                ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID,
                ContactsContract.RawContacts.ACCOUNT_NAME,
                ContactsContract.CommonDataKinds.StructuredName.STARRED,
                ContactsContract.CommonDataKinds.StructuredName.HAS_PHONE_NUMBER,
                ContactsContract.RawContacts.SOURCE_ID,
                DeviceUtils.usesLastUpdatedTimestamp() ? ContactsContract.CommonDataKinds.StructuredName.CONTACT_LAST_UPDATED_TIMESTAMP : ContactsContract.CommonDataKinds.StructuredName.CONTACT_STATUS_TIMESTAMP,
                ContactsContract.CommonDataKinds.StructuredName._ID,
                ContactsContract.CommonDataKinds.StructuredName.PHOTO_THUMBNAIL_URI,
        };

        Uri CONTENT_URI = ContactsContract.Data.CONTENT_URI;
    }

    /**
     * readPostalAddresses reads country, city, region, postcode and contact ID at indices 1 to 5.
     */
    public interface PostalAddressQuery {
        String[] PROJECTION = {
                ContactsContract.CommonDataKinds.StructuredPostal._ID,
                ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID
        };

        Uri CONTENT_URI = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI;
    }

    /**
     * Seeds the map. The timestamp column at index 2 is picked the same way as in NameQuery.
     */
    public interface ContactQuery {
        @SuppressLint("InlinedApi")
        final String[] PROJECTION = {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.LOOKUP_KEY,
                DeviceUtils.usesLastUpdatedTimestamp() ? ContactsContract.CommonDataKinds.StructuredName.CONTACT_LAST_UPDATED_TIMESTAMP : ContactsContract.CommonDataKinds.StructuredName.CONTACT_STATUS_TIMESTAMP,
                ContactsContract.Contacts.HAS_PHONE_NUMBER,
        };

        Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
    }

    /**
     * Queried with an Event-type birthday filter; index 0 is the raw date text and index 1 the
     * contact ID.
     */
    public interface DataQuery {
        final String[] PROJECTION = {
                ContactsContract.CommonDataKinds.Event.START_DATE,
                ContactsContract.CommonDataKinds.Event.CONTACT_ID
        };

        final Uri CONTENT_URI = ContactsContract.Data.CONTENT_URI;
    }

}
