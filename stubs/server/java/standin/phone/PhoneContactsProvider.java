// Stand-in for Android's contacts provider (com.android.contacts), which Robolectric lacks: the phone's contacts in memory.
package standin.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

/**
 * Stand-in for Android's contacts provider (com.android.contacts), which Robolectric lacks: the phone's
 * contacts in an in-memory SQLite database. Raw contacts, their data rows and the contacts they make up,
 * the data views (data, data/phones, data/emails, data/postals), phone lookup, settings and aggregation
 * exceptions (KEEP_TOGETHER joins two raw contacts into one contact). A contact's display name, sort key,
 * phone flag and starred flag are computed from its rows after every write; its lookup key stays as long
 * as the contact does. No name-based auto-aggregation: each new raw contact makes its own contact.
 */
public class PhoneContactsProvider extends ContentProvider {

    private static final int CONTACTS = 1, RAW_CONTACTS = 2, RAW_CONTACT = 3, DATA = 4, DATA_ROW = 5, PHONES = 6,
            EMAILS = 7, POSTALS = 8, PHONE_LOOKUP = 9, SETTINGS = 10, AGGREGATION = 11;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        URIS.addURI(a, "contacts", CONTACTS);
        URIS.addURI(a, "raw_contacts", RAW_CONTACTS);
        URIS.addURI(a, "raw_contacts/#", RAW_CONTACT);
        URIS.addURI(a, "data", DATA);
        URIS.addURI(a, "data/#", DATA_ROW);
        URIS.addURI(a, "data/phones", PHONES);
        URIS.addURI(a, "data/emails", EMAILS);
        URIS.addURI(a, "data/postals", POSTALS);
        URIS.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
        URIS.addURI(a, "settings", SETTINGS);
        URIS.addURI(a, "aggregation_exceptions", AGGREGATION);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, display_name TEXT,"
                + " sort_key TEXT, has_phone_number INTEGER NOT NULL DEFAULT 0, starred INTEGER NOT NULL DEFAULT 0,"
                + " photo_thumb_uri TEXT, photo_uri TEXT, contact_last_updated_timestamp INTEGER)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_type TEXT,"
                + " account_name TEXT, sourceid TEXT, starred INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0,"
                + " aggregation_mode INTEGER NOT NULL DEFAULT 0, raw_contact_is_read_only INTEGER NOT NULL DEFAULT 0)");
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " raw_contact_id INTEGER NOT NULL, mimetype TEXT, is_primary INTEGER NOT NULL DEFAULT 0");
        for (int i = 1; i <= 15; i++) {
            data.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
        }
        db.execSQL(data.append(")").toString());
        db.execSQL("CREATE TABLE settings (account_name TEXT, account_type TEXT, ungrouped_visible INTEGER)");
        db.execSQL("CREATE TABLE agg_exceptions (type INTEGER, raw_contact_id1 INTEGER, raw_contact_id2 INTEGER)");
        db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id, r.account_type, r.account_name, r.sourceid,"
                + " r.deleted, c.lookup, c.display_name, c.sort_key, c.has_phone_number, c.starred, c.photo_thumb_uri,"
                + " c.photo_uri, c.contact_last_updated_timestamp"
                + " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id JOIN contacts c ON r.contact_id = c._id");
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, whereas Android's contacts provider answers a MIME type for each of
        // its paths (contact, raw contact, data row and their directories).
        return null;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        SQLiteQueryBuilder query = new SQLiteQueryBuilder();
        String[] own = {};
        switch (URIS.match(uri)) {
            case CONTACTS:
                query.setTables("contacts");
                break;
            case RAW_CONTACTS:
                query.setTables("raw_contacts");
                break;
            case RAW_CONTACT:
                query.setTables("raw_contacts");
                query.appendWhere("_id = ?");
                own = new String[] {String.valueOf(ContentUris.parseId(uri))};
                break;
            case DATA:
                query.setTables("view_data");
                break;
            case DATA_ROW:
                query.setTables("view_data");
                query.appendWhere("_id = ?");
                own = new String[] {String.valueOf(ContentUris.parseId(uri))};
                break;
            case PHONES:
                own = ofKind(query, Phone.CONTENT_ITEM_TYPE);
                break;
            case EMAILS:
                own = ofKind(query, Email.CONTENT_ITEM_TYPE);
                break;
            case POSTALS:
                own = ofKind(query, StructuredPostal.CONTENT_ITEM_TYPE);
                break;
            case PHONE_LOOKUP:
                // The contacts that have a number with the same digits as the one looked up.
                query.setTables("contacts");
                // A number matches here only when its digits are exactly equal, and the stored
                // number loses only plus signs, spaces, dashes and brackets. Android's phone
                // lookup compares numbers loosely, so a number with or without its country code
                // still matches. The rows are also those of the contacts table, so PhoneLookup
                // columns such as number, type and label cannot be projected here.
                query.appendWhere("_id IN (SELECT contact_id FROM view_data WHERE mimetype = ? AND " + digits("data1") + " = ?)");
                own = new String[] {Phone.CONTENT_ITEM_TYPE, uri.getLastPathSegment().replaceAll("[^0-9]", "")};
                break;
            default:
                throw new IllegalArgumentException("no contacts path " + uri);
        }
        // The builder's own where clause comes first in the statement, so its arguments do too.
        String[] all = new String[own.length + (args == null ? 0 : args.length)];
        System.arraycopy(own, 0, all, 0, own.length);
        if (args != null) {
            System.arraycopy(args, 0, all, own.length, args.length);
        }
        return query.query(db, projection, selection, all, null, null, sortOrder);
    }

    private static String[] ofKind(SQLiteQueryBuilder query, String mimetype) {
        query.setTables("view_data");
        query.appendWhere("mimetype = ?");
        return new String[] {mimetype};
    }

    private static String digits(String column) {
        return "replace(replace(replace(replace(replace(" + column + ", '+', ''), ' ', ''), '-', ''), '(', ''), ')', '')";
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        switch (URIS.match(uri)) {
            case RAW_CONTACTS: {
                ContentValues contact = new ContentValues();
                contact.put("contact_last_updated_timestamp", System.currentTimeMillis());
                long contactId = db.insertOrThrow("contacts", null, contact);
                values.put("contact_id", contactId);
                long rawId = db.insertOrThrow("raw_contacts", null, values);
                contact.clear();
                contact.put("lookup", "r" + rawId);
                db.update("contacts", contact, "_id = ?", new String[] {String.valueOf(contactId)});
                changed();
                return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawId);
            }
            case DATA: {
                long id = db.insertOrThrow("data", null, values);
                touch("_id = ?", String.valueOf(values.getAsLong("raw_contact_id")));
                changed();
                return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
            }
            case SETTINGS:
                db.insertOrThrow("settings", null, values);
                return uri;
            default:
                throw new IllegalArgumentException("no insert into " + uri);
        }
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        int count;
        switch (URIS.match(uri)) {
            case RAW_CONTACTS:
                count = db.update("raw_contacts", values, selection, args);
                break;
            case DATA:
                touch("_id IN (SELECT raw_contact_id FROM data" + where(selection) + ")", args);
                count = db.update("data", values, selection, args);
                break;
            case AGGREGATION:
                db.insertOrThrow("agg_exceptions", null, values);
                // Only KEEP_TOGETHER moves a raw contact here. KEEP_SEPARATE and KEEP_AUTOMATIC
                // are stored and do nothing, and each update adds a row rather than replacing the
                // pair's earlier exception. On Android, KEEP_SEPARATE splits the two raw contacts
                // into separate contacts.
                if (values.getAsInteger("type") == ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER) {
                    // raw contact 2 joins the contact of raw contact 1.
                    db.execSQL("UPDATE raw_contacts SET contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?) WHERE _id = ?",
                            new Object[] {values.getAsLong("raw_contact_id1"), values.getAsLong("raw_contact_id2")});
                }
                count = 1;
                break;
            default:
                // Updates through single-row paths such as raw_contacts/# and data/# throw here,
                // though Android's provider accepts them.
                throw new IllegalArgumentException("no update of " + uri);
        }
        changed();
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        int count;
        switch (URIS.match(uri)) {
            case RAW_CONTACT:
                selection = "_id = ?";
                args = new String[] {String.valueOf(ContentUris.parseId(uri))};
                // fall through
            case RAW_CONTACTS:
                db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts" + where(selection) + ")",
                        args == null ? new Object[0] : args);
                count = db.delete("raw_contacts", selection, args);
                break;
            case DATA:
                touch("_id IN (SELECT raw_contact_id FROM data" + where(selection) + ")", args);
                count = db.delete("data", selection, args);
                break;
            default:
                throw new IllegalArgumentException("no delete from " + uri);
        }
        changed();
        return count;
    }

    private static String where(String selection) {
        return selection == null || selection.isEmpty() ? "" : " WHERE " + selection;
    }

    /** Marks the contacts of the selected raw contacts as updated now. */
    private void touch(String rawSelection, String... args) {
        Object[] all = new Object[1 + (args == null ? 0 : args.length)];
        all[0] = System.currentTimeMillis();
        if (args != null) {
            System.arraycopy(args, 0, all, 1, args.length);
        }
        db.execSQL("UPDATE contacts SET contact_last_updated_timestamp = ?"
                + " WHERE _id IN (SELECT contact_id FROM raw_contacts WHERE " + rawSelection + ")", all);
    }

    /** Drops contacts left without raw contacts and recomputes each contact's name, sort key and flags. */
    private void changed() {
        db.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts)");
        // The display name comes only from a structured name row here, so a contact without one
        // has a null name and sort key. Android falls back to other rows, such as a nickname,
        // organization, phone number or e-mail address.
        String name = "(SELECT coalesce(d.data1, trim(coalesce(d.data2, '') || ' ' || coalesce(d.data3, ''))) FROM data d"
                + " JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE r.contact_id = contacts._id AND d.mimetype = ?"
                + " ORDER BY d._id LIMIT 1)";
        db.execSQL("UPDATE contacts SET display_name = " + name + ", sort_key = " + name
                + ", has_phone_number = EXISTS (SELECT 1 FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
                + " WHERE r.contact_id = contacts._id AND d.mimetype = ?),"
                + " starred = coalesce((SELECT max(starred) FROM raw_contacts WHERE contact_id = contacts._id), 0)",
                new Object[] {StructuredName.CONTENT_ITEM_TYPE, StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE});
        if (getContext() != null) {
            // Only the contacts URI is notified here, so an observer of data or raw_contacts alone
            // hears nothing. Android's provider notifies the whole com.android.contacts authority.
            getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        }
    }
}
