/*
 * Keeps an app-owned copy of a contact in the Android contacts provider and links it to device
 * contacts that share its phone number. A lazily created singleton holds the application context
 * and a resource flag read once at construction; when the flag is false, adding and merging return
 * at once. mergeExistingContact drives the flow: findContactIdsByPhone collects raw contact IDs by
 * phone lookup, addPrimoContact inserts the new raw contact, getContactIdsFromUri expands it to
 * its raw contact IDs, and one keep-together aggregation exception is written per matching ID.
 * Provider reads go through cursors, and their IDs are gathered in string arrays.
 */
package com.ba.mobile.android.primo.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.util.Log;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.api.push.ProfileMimeTypes;
import com.primo.mobile.android.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for contact related functionality like adding Primo contacts to the AB on the user device.
 */

public class AddressBookManager
{
    private static final String TAG = "h";

    private static AddressBookManager instance = null;

    private Context context                 = null;
    /**
     * Read once in the constructor, so a change to the resource value only takes effect when a new
     * instance is built.
     */
    private boolean primoContactsEnabled    = false;

    private AddressBookManager()
    {
        context                 = PrimoApplication.getInstance().getApplicationContext();
        primoContactsEnabled    = context.getResources().getBoolean(R.bool.addPrimoContactsToNativeAB);
    }

    /**
     * Synchronized so concurrent first calls build one instance; returns null, and retries on the
     * next call, while the application context is still null.
     */
    public static synchronized AddressBookManager getInstance()
    {
        if(instance == null)
        {
            if(PrimoApplication.getInstance().getApplicationContext() != null)
            {
                instance =  new AddressBookManager();
            }
        }
        return instance;
    }

    /**
     * Appends CALLER_IS_SYNCADAPTER=true to the URI when asked, so the provider treats that write
     * as coming from the account's sync adapter; otherwise the URI is returned unchanged.
     */
    private static Uri withSyncAdapterFlag(Uri uri, boolean isSyncOperation)
    {
        return isSyncOperation
                ? uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build()
                : uri;
    }

    /**
     * Returns the URI of the new raw contact, or null when the feature is off, a raw contact with
     * this user name as SOURCE_ID already exists, or the batch fails.
     */
    public Uri addPrimoContact(Contact contact)
    {
        if (!primoContactsEnabled)
        {
            return null;
        }

        if(!isPrimoContactExists(contact.getUserName()))
        {
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            // Operation 0 creates the raw contact under the app's account type and the current
            // user's account name, with the user name as SOURCE_ID; the later data rows point back
            // to it by that index.
            ops.add(ContentProviderOperation.newInsert(withSyncAdapterFlag(ContactsContract.RawContacts.CONTENT_URI, false))
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.primo.mobile.android.app")
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, AccountManager2.getInstance().getUsername2())
                    .withValue(ContactsContract.RawContacts.SOURCE_ID, contact.getUserName())
                    .withValue(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DEFAULT)
                    //this contact is read only
                    .withValue(ContactsContract.RawContacts.RAW_CONTACT_IS_READ_ONLY,1)
                    .build());

            // Make ungrouped contacts of this account visible
            ops.add(ContentProviderOperation.newInsert(withSyncAdapterFlag(ContactsContract.Settings.CONTENT_URI, false))
                    .withValue(ContactsContract.Settings.ACCOUNT_NAME,  AccountManager2.getInstance().getUsername2())
                    .withValue(ContactsContract.Settings.ACCOUNT_TYPE,  "com.primo.mobile.android.app")
                    .withValue(ContactsContract.Settings.UNGROUPED_VISIBLE, 1)
                    .build());

            //Primo call mimetype
            ops.add(ContentProviderOperation.newInsert(withSyncAdapterFlag(ContactsContract.Data.CONTENT_URI, true))
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ProfileMimeTypes.MIME_TYPE_CALL_PROFILE)
                    .withValue(ContactsContract.Data.DATA2, "Primo Call")
                    .build());

            //Primo IM mimetype
            ops.add(ContentProviderOperation.newInsert(withSyncAdapterFlag(ContactsContract.Data.CONTENT_URI, true))
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ProfileMimeTypes.MIME_TYPE_IM_PROFILE)
                    .withValue(ContactsContract.Data.DATA2, "Primo IM")
                    .build());

            // The batch of four operations is applied in one call, so result[0] corresponds to the
            // raw contact insert and its URI identifies the new raw contact.
            ContentProviderResult[] result;
            try
            {
                result = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                if(result != null && result[0] != null)
                {
                    return result[0].uri;
                }
            }
            catch (RemoteException e)
            {
                logError("addPrimoContactToAB - RemoteException " ,e);
            }
            catch (OperationApplicationException e)
            {
                logError("addPrimoContactToAB - OperationApplicationException " ,e);
            }
            catch (Exception e)
            {
                logError("addPrimoContactToAB " ,e);
            }
        }
        return null;
    }

    /**
     * Uses the last path segment of the URI as a Data row _ID and reads SOURCE_ID, a raw contact
     * column the Data view exposes, returning null when no row matches.
     */
    public String getSourceIdForContact(Uri contactUri)
    {
        String id = contactUri.getLastPathSegment();
        String userName = null;
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.RawContacts.SOURCE_ID},ContactsContract.Data._ID + " = ?", new String[] {String.valueOf(id)}, null);
        if (cursor != null && cursor.getCount() > 0)
        {
            try
            {
                cursor.moveToFirst();
                userName = cursor.getString(0);
                cursor.close();
            }
            catch (Exception e)
            {
                logError("getABContactUsername",e);
            }
        }
        return userName;
    }

    /**
     * Any matching Data row for the SOURCE_ID counts, so a raw contact with several data rows
     * still yields just true.
     */
    public boolean isPrimoContactExists(final String userName)
    {
        boolean isExists = false;
        Cursor subQuery = null;
        if (userName != null)
        {
            try
            {
                subQuery = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {ContactsContract.Data.CONTACT_ID}, ContactsContract.RawContacts.SOURCE_ID + " = ?",
                        new String[]{userName}, null);

                if (subQuery != null)
                {
                    // The loop only marks that at least one row exists; the row values are never
                    // read.
                    while (subQuery.moveToNext())
                    {
                        isExists = true;
                    }
                }
            }
            catch (Exception e)
            {
                logError("isPrimoContactExistsInPhoneAB",e);
            }
            finally
            {
                if(subQuery !=null)
                {
                    subQuery.close();
                }
            }
        }
        return isExists;
    }

    /**
     * Starts with 50 null slots, so a null phone number or no lookup match returns 50 nulls, which
     * mergeExistingContact stops on at the first element.
     */
    private String[] findContactIdsByPhone(Contact contact)
    {
        // Searches the contact list for a contact with specified number
        String[] contacts_id = new String[50];
        String phoneNumber = contact.getPrimaryNumber();
        if (phoneNumber != null)
        {
            Cursor subQuery = null;
            try
            {
                // PhoneLookup matches numbers the way the provider normalizes them, and each
                // returned _ID is an aggregate contact ID, not a raw contact ID.
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
                subQuery = context.getContentResolver().query(uri, new String[] {BaseColumns._ID}, null, null, null);

                logDebug("Find all contacts which have this phone number \n ALL ARE:");
                if (subQuery != null)
                {
                    int i = 0;
                    while (subQuery.moveToNext())
                    {
                        logDebug("\n Find =  " + i + " - " + subQuery.getColumnName(0) + " = " + subQuery.getString(0));
                        // Each aggregate contact is expanded to its raw contact IDs and folded
                        // into the running array; merging also removes the initial null slots, so
                        // after the first match the array holds only real IDs.
                        contacts_id = mergeUniqueStrings(getRawContactIds(subQuery.getString(0)), contacts_id);
                        i++;
                    }
                }
            }
            catch (Exception e)
            {
                logError("findContactByPhone", e);
            }
            finally
            {
                if (subQuery != null)
                {
                    subQuery.close();
                }
            }
        }
        return contacts_id;
    }

    /**
     * Concatenates the arrays in argument order, skipping null arrays and null or blank strings
     * and keeping the first occurrence of each value; for example {"4","7"} and {"7",null,"9"}
     * give {"4","7","9"}.
     */
    private String[] mergeUniqueStrings(String[]... strings)
    {
        List<String> result = new ArrayList<String>();

        for (String[] strArray : strings)
        {
            if(strArray !=null)
            {
                for (String str : strArray)
                {
                    if (str != null && !str.trim().isEmpty())
                    {
                        if (!result.contains(str))
                        {
                            result.add(str);
                        }
                    }
                }
            }
        }

        return result.toArray(new String[result.size()]);
    }


    /**
     * Phone matches are looked up before the new raw contact is inserted, so the new one cannot
     * appear among the IDs it is linked with.
     */
    public boolean mergeExistingContact(Contact contact)
    {
        boolean success = true;
        if (!primoContactsEnabled)
        {
            return false;
        }


        String[] contacts_id = findContactIdsByPhone(contact);

        // When the app's contact already exists this returns null, no aggregation exceptions are
        // written, and the method still returns true.
        Uri primoContactUri = addPrimoContact(contact);

        String[] rawContactIds = getContactIdsFromUri(primoContactUri);

        // rawContactIds[0] is the first raw contact ID of the aggregate that now holds the new raw
        // contact, and every phone match is paired with it.
        if (contacts_id !=null && rawContactIds != null && rawContactIds[0]!= null)
        {
            for (String id : contacts_id)
            {
                if(id !=null)
                {
                    ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                    try
                    {
                        // An update on AggregationExceptions sets the rule for the pair of raw
                        // contacts; TYPE_KEEP_TOGETHER makes the provider join them into one
                        // aggregate contact.
                        ops.add(ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI)
                                .withValue(ContactsContract.AggregationExceptions.TYPE,ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER)
                                .withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, id)
                                .withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, rawContactIds[0])
                                .build());

                        // Each pair is applied in its own batch, so links written before a failure
                        // stay in place when the loop breaks.
                        context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

                        logDebug("Contact is successfully merged  contact_id = " + rawContactIds[0] + " with contact = "+ id);
                    }
                    catch (RemoteException e)
                    {
                        logError("updateExistContactAndAddPrimo - RemoteException " ,e);
                        success = false;
                        break;
                    }
                    catch (OperationApplicationException e)
                    {
                        logError("updateExistContactAndAddPrimo - OperationApplicationException " ,e);
                        success = false;
                        break;
                    }
                    catch (Exception e)
                    {
                        logError("updateExistContactAndAddPrimo",e);
                        success = false;
                        break;
                    }
                }
                else
                {
                    // A null entry means the end of the real IDs, since every later slot would be
                    // null as well.
                    break;
                }
            }
        }
        return success;
    }

    /**
     * Reads CONTACT_ID from the given raw contact URI and expands it to all raw contact IDs of
     * that aggregate; if several rows come back, the last row's expansion is returned.
     */
    public String[] getContactIdsFromUri(Uri contactUri)
    {
        String[] rawContactIds = new String[1];
        try
        {
            ContentResolver contentResolver = context.getContentResolver();

            String[] projection = new String[] {ContactsContract.Data.CONTACT_ID};

            // A null URI throws here and lands in the outer catch, leaving the one-element array
            // holding null, which mergeExistingContact treats as nothing to merge.
            logDebug("subQuery - contact uri which we add = " + contactUri.toString());
            Cursor subQuery = contentResolver.query(contactUri, projection, null, null, null);

            if (subQuery != null)
            {
                while(subQuery.moveToNext())
                {
                    logDebug("ID inserted primo contact is =" + subQuery.getString(0));
                    rawContactIds = getRawContactIds(subQuery.getString(0));
                }
                try
                {
                    subQuery.close();
                }
                catch (Exception e)
                {
                    logError("subQuery",e);
                }
            }
        }
        catch (Exception e)
        {
            logError("subQuery",e);
        }
        return rawContactIds;
    }

    /**
     * Collects the _ID of each raw contact whose CONTACT_ID equals the argument into a 10-slot
     * array; unused slots stay null, and null is returned when the query gives no cursor or
     * closing it fails.
     */
    private String[] getRawContactIds(String contact_id)
    {
        logDebug("\nGetRawContactID  for contactId = " + contact_id);
        Cursor subQuery = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[] {BaseColumns._ID}, ContactsContract.RawContacts.CONTACT_ID + "=?", new String[] {String.valueOf(contact_id)}, null);
        if (subQuery != null)
        {
            String[] raw_id = new String[10];
            int i = 0;
            while(subQuery.moveToNext())
            {
                raw_id[i] = subQuery.getString(0);
                logDebug("\ngetRawContactID  " + i +" - " + subQuery.getColumnName(0) + " = " + subQuery.getString(0));
                i++;
            }
            try
            {
                subQuery.close();
            }
            catch (Exception e)
            {
                logError("getRawContactID",e);
                return null;
            }
            return raw_id;
        }
        return null;
    }


    /**
     * Debug entries go to the app's LogManager under this class's tag rather than straight to
     * Logcat.
     */
    private void logDebug(String str)
    {
        LogManager.getInstance().logEntry(Log.DEBUG, -1, TAG, str);
    }

    private void logError(String str, final Exception ex)
    {
        LogManager.getInstance().logWithCodeError(1, -1, TAG, str, ex);
    }
}
