/*
 * Adds and deletes rows in the device's system call log through the content resolver, always from
 * inside a PermissionManager callback for the write-call-log permission, requested against the
 * application's current activity. insertCallLog can call removeFromCallLog before it builds its
 * own row, and both use the call id as the row's "_id", which is how the two methods agree on
 * which row is meant. The work runs only when the listener reports the grant, which may be after
 * the public method has returned; a denial is only logged. One shared instance is handed out by
 * getInstance.
 */
package com.ba.mobile.android.primo.call;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.CallLog;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.contacts.ContactCache;
import com.ba.mobile.android.primo.contacts.model.Contact;
import com.ba.mobile.android.primo.permission.PermissionManager;
import com.ba.mobile.android.primo.permission.PermissionResultListener;

/**
 *  allows to insert/delete calllog in native app, that uses content resolver provider
 */
public class CallLogManager {
    private static final String logTag = "b" ;
    private static CallLogManager instance ;
    private final String callLogUri = "content://call_log/calls" ;

    /**
     * Creates the shared instance on first use; the method is synchronized, so two threads calling
     * it at once get the same object.
     */
    public static synchronized CallLogManager getInstance(){
        if(instance == null){
            instance = new CallLogManager() ;
        }
        return instance ;
    }

    /** save new call to native call log . */
    public void insertCallLog(final String number, final int duration, final int type, final String callId) {
        // Nothing is written by insertCallLog itself; the row is built and inserted only inside
        // onGranted, so callers cannot assume the entry exists when this call returns.
        PermissionManager.getInstance().requestWriteCallLogPermission(PrimoApplication.getInstance().getCurrentActivity(), 153, new PermissionResultListener() {
            @Override
            public void onGranted(int requestCode) {
                // let's delete the call with same id if it is in log
                if(type==CallLog.Calls.OUTGOING_TYPE || type==CallLog.Calls.INCOMING_TYPE)
                    removeFromCallLog(callId);

                // The row's name starts as the raw number and is replaced only when the cache
                // holds an entry for that number that also has a device contact.
                Contact c = ContactCache.getInstance().getItemByKey(number);
                String name = number;
                if (null != c && null != c.getDeviceContact()) {
                    name = c.getDeviceContact().getDisplayName();
                }
                ContentValues callValues = new ContentValues();
                // The row id is the callId, the same value removeFromCallLog matches with "_id=?",
                // so a later removal of this call finds this row.
                callValues.put("_id", callId);
                callValues.put("number", number);
                callValues.put("date", System.currentTimeMillis());
                callValues.put("duration", duration);
                callValues.put("type", type);
                // CallLog's "new" column at 1 marks the entry as not yet acknowledged by the user.
                callValues.put("new", 1);
                callValues.put("name", name);
                callValues.put("numbertype", 0);
                callValues.put("numberlabel", "");
                final Uri callUri = Uri.parse(callLogUri);
                PrimoApplication.getInstance().getApplicationContext().getContentResolver().insert(callUri, callValues);
                logMessage("Call log INSERTED! Call log : " + callValues.toString());
            }

            @Override
            public void onDenied(int requestCode) {
                logMessage("Call log not INSERTED because user did not allow permission.");
            }
        });
    }

    /** remove call from native call log. */
    public void removeFromCallLog(final String callId){
        // The try covers only making the permission request; the delete inside onGranted may run
        // later, outside this try.
        try {
            PermissionManager.getInstance().requestWriteCallLogPermission(PrimoApplication.getInstance().getCurrentActivity(), 153, new PermissionResultListener() {

                @Override
                public void onGranted(int requestCode) {
                    Uri callUri = Uri.parse(callLogUri);
                    // Deletes every row whose _id equals callId; when no row matches, nothing is
                    // deleted and the message is still logged.
                    PrimoApplication.getInstance().getApplicationContext().getContentResolver().delete(callUri, "_id=?", new String[]{callId});
                    logMessage("Call log DELETED! Call id is  " + callId);
                }

                @Override
                public void onDenied(int requestCode) {
                    logMessage("Call log not DELETED because user did not allow permission.");
                }
            });
        } catch (Exception e) {
            LogManager.getInstance().logWithError(1, logTag, "removeFromNativeCallLog exception", e);
        }
    }
    /**
     * Every message from this class goes to LogManager with the same level, code and tag, so they
     * can be filtered together.
     */
    private void logMessage(String message){
        LogManager.getInstance().logEntry(3, -1, logTag, message);
    }
}
