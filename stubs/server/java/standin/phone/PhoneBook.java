// Stand-in for the phone's contacts app: adds, renames and removes contacts through the contacts provider stand-in.
package standin.phone;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone's own contacts, as its contacts app keeps them: registers the contacts provider stand-in
 * ({@link PhoneContactsProvider}) and adds, renames and removes contacts through the provider's API
 * (ContentResolver.applyBatch on com.android.contacts), as a contacts app does.
 */
public final class PhoneBook {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** Registers the provider for com.android.contacts; call before the app starts. */
    public PhoneBook() {
        Robolectric.setupContentProvider(PhoneContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact with a name and phone numbers (written as "+14155550123"); answers its raw contact id. */
    public long add(String given, String family, String... numbers) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.GIVEN_NAME, given).withValue(StructuredName.FAMILY_NAME, family).build());
        for (String number : numbers) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, number)
                    .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        }
        return ContentUris.parseId(resolver.applyBatch(ContactsContract.AUTHORITY, ops)[0].uri);
    }

    public void rename(long rawId, String given, String family) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
                .withSelection(Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
                        new String[] {String.valueOf(rawId), StructuredName.CONTENT_ITEM_TYPE})
                .withValue(StructuredName.GIVEN_NAME, given).withValue(StructuredName.FAMILY_NAME, family).build());
        resolver.applyBatch(ContactsContract.AUTHORITY, ops);
    }

    public void remove(long rawId) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId)).build());
        resolver.applyBatch(ContactsContract.AUTHORITY, ops);
    }

    /** Answers the rows of a query, each as its columns' text, for checks on what the app wrote. */
    public ArrayList<String[]> rows(android.net.Uri uri, String[] projection, String selection, String... args) {
        ArrayList<String[]> rows = new ArrayList<>();
        try (Cursor cursor = resolver.query(uri, projection, selection, args, null)) {
            while (cursor.moveToNext()) {
                String[] row = new String[projection.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = cursor.getString(i);
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
