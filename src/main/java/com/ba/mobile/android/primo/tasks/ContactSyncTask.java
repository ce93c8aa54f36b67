package com.ba.mobile.android.primo.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.account2.Contact;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.request.SendAddressBookContactsRequest;
import com.ba.mobile.android.primo.database.PrimoDatabase;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.ba.mobile.android.primo.util2.DateTimeUtils;

import java.util.ArrayList;

/**
 * Sends an address book list to the server in batches of 50 while logged in, each batch after the
 * server took the one before. It records the sent time once the end of the list is reached and
 * notifyOnComplete is set.
 */
public class ContactSyncTask extends AsyncTask<Boolean, Void, String> {

    //tag
    private static final String TAG = "c";

    //offset
    private int offset = 0;

    //retry
    private int retryCount = 0;

    //the array to send
    private ArrayList<Contact> contacts;

    //flag to notify on complete
    private boolean notifyOnComplete;

    @Override
    protected String doInBackground(Boolean... params) {
        return sendContacts(params);
    }

    /**
     * The list is stored as given, not copied. It must not change size while the task runs,
     * because batches index into it by offset.
     */
    public ContactSyncTask(ArrayList<Contact> contacts, boolean notifyOnComplete) {
        this.contacts = contacts;
        this.notifyOnComplete = notifyOnComplete;
    }

    /**
     * Send off contacts array
     *
     * @param params: [0] - force update flag
     */
    protected String sendContacts(Boolean... params) {
        try {
            // Go through the contacts in batches
            if (contacts != null && !contacts.isEmpty()) {
                // A null or empty params array means no forced update. Only the first batch
                // receives this flag; later batches get false.
                boolean forceUpdate = params != null && params.length > 0 ? params[0] : false;
                sendNextBatch(forceUpdate, false);
            }
        }
        catch (Exception e) {
            // Any exception thrown during the batch walk is logged and swallowed, and the task
            // still returns null.
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "doInBackground", e);
        }
        return null;
    }


    /**
     * Walks through the contacts in batches and marks the address book as sent once done
     * @param forceUpdate force update flag from the task parameters
     * @param updateMode boolean to indicate if this is a retry
     */
    private void sendNextBatch(boolean forceUpdate, boolean updateMode) {

        // Each batch's answer calls this again on the main thread; the last call sees an empty
        // batch: 5000 contacts give 101 calls.
        synchronized (this) {
            // Only while logged in
            if(AccountManager2.getInstance().isLoggedIn()) {


                // If we are resending
                if (updateMode) {
                    // Increment it
                    retryCount++;
                } else {
                    // Reset back to zero
                    retryCount = 0;
                }

                // If we have not yet completed
                if (offset <= contacts.size()) {
                    // Get next batch of users to send (start from current offset)
                    ArrayList<Contact> contactsToSend = getBatch(offset, contacts);

                    // If we got something
                    if (contactsToSend != null && !contactsToSend.isEmpty()) {

                        // Increment offset first
                        offset += contactsToSend.size();

                        // Send this block; once the server has it, its contacts count as sent
                        // and the next block follows
                        final ArrayList<Contact> batch = contactsToSend;
                        com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().sendAddressBookContacts(new ApiCallback() {
                            @Override
                            public void onSuccess(ApiResponse response) {
                                for (Contact contact : batch) {
                                    PrimoDatabase.getInstance().markContactSent(contact.getCo());
                                }
                                sendNextBatch(false, false);
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                LogManager.getInstance().logWithError(Log.DEBUG, TAG, "sendAddressBookContacts " + message, null);
                            }
                        }, new SendAddressBookContactsRequest(batch, forceUpdate));
                    }
                    else if (notifyOnComplete) {
                        // Set flag time stamp to mark uploading has completed and when
                        UserPreferences.getInstance().setAddressBookSentTime(DateTimeUtils.utcTimeMillis());
                    }
                } else {

                    if(notifyOnComplete) {
                        // Set flag time stamp to mark uploading has completed and when
                        UserPreferences.getInstance().setAddressBookSentTime(DateTimeUtils.utcTimeMillis());
                    }
                }
            }
        }
    }



    /**
     * Gets a batch based on offset
     * @param offset: where to start from in array
     * @return ArrayList<Contact> batch
     */
    private ArrayList<Contact> getBatch(int offset, ArrayList<Contact> contacts){
        // A batch holds at most 50 contacts. An offset of 120 on 130 contacts gives indices 120 to
        // 129, and an offset equal to the size gives an empty list, which ends the walk.
        ArrayList<Contact> batch = new ArrayList<>();

        // Set upper bounds/limit
        int upperLimit = offset + 50;

        //check upper bound is correct
        if(upperLimit > contacts.size()){
            //cap at the size
            upperLimit = contacts.size();
        }

        // Take from the offset and include anything up to the entire users contacts
        for(int i = offset; i < upperLimit; i++){
            //grab contact from ith position
            batch.add(contacts.get(i));
        }

        return batch;
    }
}
