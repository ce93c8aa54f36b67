/*
 * Serializes Android runtime permission requests so that only one system dialog is outstanding at
 * a time, and reports each outcome to listeners keyed by request code. requestPermission grants at
 * once below API 23 or when the permission is already held. Otherwise it stores a pending listener
 * and queues a dialog, showing it only if the queue was empty. onRequestPermissionsResult must
 * receive every dialog result: it drops matching listeners and queued dialogs, shows the next
 * queued dialog, then calls back. Both lists are guarded by the lock on permissionRequests, and
 * codes of telephony permissions are remembered so that granting one resets CallEngine.
 */
package com.ba.mobile.android.primo.permission;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.CallEngine;
import com.ba.mobile.android.primo.account.LogManager;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager {
    private static final String LOG_TAG = "c";

    private boolean requestInProgress = false;

    /**
     * Listeners awaiting a result, matched by request code. A code can appear more than once when
     * it is requested again before the answer arrives. This list's monitor also guards
     * permissionDisplays.
     */
    private final List<PendingPermissionRequest> permissionRequests = new ArrayList<>();
    /**
     * FIFO of dialogs. The entry at index 0 is the one currently requested, and later entries are
     * shown only after its result arrives.
     */
    private final List<PermissionRequest> permissionDisplays = new ArrayList<>();
    /**
     * Request codes of shown dialogs for telephony permissions, consumed by
     * clearCallPermissionCode when one of them is granted.
     */
    private List<Integer> callPermissionCodes = new ArrayList();

    private static PermissionManager instance = new PermissionManager();

    private PermissionManager() {
    }

    /**
     * Returns the eagerly created shared instance; synchronized so that the null check and the
     * creation cannot race.
     */
    public static synchronized PermissionManager getInstance(){
        if (instance == null){
            instance = new PermissionManager();
        }
        return instance;
    }

    /**
     * Only grantResults[0] decides grant or denial, so an empty array counts as denied for every
     * matching listener.
     */
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        log("processPermission: " + requestCode);
        //The request is answered
        synchronized (permissionRequests){
            //Clear the completed permission call back request
            List<PendingPermissionRequest> completed = new ArrayList<>();
            // Walks backward so that removing the current element does not shift those still to be
            // visited. Every pending listener with this code is completed, not just the first.
            for (int i = permissionRequests.size() - 1; i >= 0; i--) {
                PendingPermissionRequest request = permissionRequests.get(i);
                if (requestCode == request.getCode()) {

                    // Runs once per matching listener. Only the first run can reset CallEngine,
                    // because clearCallPermissionCode empties the code list on a match.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        clearCallPermissionCode(requestCode);
                    }

                    completed.add(request);
                    permissionRequests.remove(request);
                    log("remove permission: " + requestCode + " permissionRequests size:" + permissionRequests.size());
                }
            }

            // Errors while dequeuing or showing the next dialog are only logged, so the listeners
            // collected above are still notified.
            try{
                //clear the completed displayed permission request
                for (int i = permissionDisplays.size() - 1; i >= 0; i--){
                    PermissionRequest request = permissionDisplays.get(i);
                    if (requestCode == request.getCode()){
                        permissionDisplays.remove(request);
                    }
                }

                log("remove permission display: " + requestCode + " permissionDisplay size:" + permissionDisplays.size());

                //If we have more display requests, display the next in line
                if (permissionDisplays.size() > 0){
                    PermissionRequest request = permissionDisplays.get(0);
                    log("show next permission display: " + request.getCode());
                    request.getActivity().requestPermissions(new String[]{request.getPermission()}, request.getCode());
                    recordCallPermissionCode(request.getPermission(), request.getCode());
                }
            }catch (Exception e){
                logError("processPermission", e);
            }

            // Listeners run after the queue has advanced and while the lock is held. A listener
            // that calls requestPermission on this thread re-enters the same monitor, which Java's
            // reentrant locks allow.
            for (PendingPermissionRequest request : completed) {
                if (request.getCallback() != null) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        request.getCallback().onGranted(requestCode);
                    } else {
                        request.getCallback().onDenied(requestCode);
                    }
                }
            }
        }
    }

    /**
     * Each request method below passes one fixed manifest permission to requestPermission. True
     * means the permission is already granted and onGranted has already been called; false means
     * the listener is stored to await a result for that code.
     */
    public boolean requestContactsPermission(Activity activity, int requestCode, PermissionResultListener callback){
        return requestPermission(activity, requestCode, callback, Manifest.permission.READ_CONTACTS);
    }

    public boolean requestPhoneStatePermission(Activity activity, int requestCode, PermissionResultListener callback){
        return requestPermission(activity, requestCode, callback, Manifest.permission.READ_PHONE_STATE);
    }

    public boolean requestCallPhonePermission(Activity activity, int requestCode, PermissionResultListener callback){
        return requestPermission(activity, requestCode, callback, Manifest.permission.CALL_PHONE);
    }

    public boolean requestCameraPermission(Activity activity, int requestCode, PermissionResultListener callback){
        return requestPermission(activity, requestCode, callback, Manifest.permission.CAMERA);
    }

    public boolean requestExternalReadPermission(Activity activity, int requestCode, PermissionResultListener callback){
        return requestPermission(activity, requestCode, callback, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public boolean requestExternalWritePermission(Activity activity, int requestCode, PermissionResultListener callback){
        return requestPermission(activity, requestCode, callback, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public boolean requestFineLocationPermission(Activity activity, int requestCode, PermissionResultListener callback){
        return requestPermission(activity, requestCode, callback, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public boolean requestRecordAudioPermission(Activity activity, int requestCode, PermissionResultListener callback){
        return requestPermission(activity, requestCode, callback, Manifest.permission.RECORD_AUDIO);
    }

    public boolean requestWriteCallLogPermission(Activity activity, int requestCode, PermissionResultListener callback){
        return requestPermission(activity, requestCode, callback, Manifest.permission.WRITE_CALL_LOG);
    }

    /**
     * Each check method only queries the current state, shows nothing and takes no callback.
     */
    public boolean checkRecordAudioPermission(Activity activity) {
        return checkPermission(activity, Manifest.permission.RECORD_AUDIO);
    }

    public boolean checkCameraPermission(Activity activity) {
        return checkPermission(activity, Manifest.permission.CAMERA);
    }

    public boolean checkPhoneStatePermission(Activity activity) {
        return checkPermission(activity, Manifest.permission.READ_PHONE_STATE);
    }

    public boolean checkCoarseLocationPermission(Activity activity) {
        return checkPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Below API 23, or when the permission is already held, this calls onGranted synchronously and
     * returns true without touching either list.
     */
    @TargetApi(23)
    private boolean requestPermission(Activity activity, int requestCode, PermissionResultListener callback, String permission){
        boolean permissionGranted = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(PrimoApplication.getInstance().getApplicationContext(), permission)
                    != PackageManager.PERMISSION_GRANTED) {

                log("requestPermission:" + permission + " code:" + requestCode);

                synchronized (permissionRequests){

                    // If a listener for this code is already pending, no second dialog is queued,
                    // even for a different permission string. The new listener then shares the
                    // earlier request's result.
                    boolean isRequested = false;
                    for (PendingPermissionRequest request: this.permissionRequests){
                        if (request.getCode() == requestCode){
                            isRequested = true;
                            log(permission + " with  code:" + requestCode + " is requested ");
                            break;
                        }
                    }

                    // With a null activity no dialog is queued, yet the listener is still stored
                    // below and waits for a result under this code.
                    if (!isRequested && activity != null){
                        permissionDisplays.add(new PermissionRequest(permission, requestCode, activity));
                        log("requestPermission display added permissionDisplay size:" + permissionDisplays.size());

                        //If it is the only display then process it
                        if (permissionDisplays.size() == 1){
                            activity.requestPermissions(new String[]{permission}, requestCode);
                            recordCallPermissionCode(permission, requestCode);
                            log("requestPermission show");
                        }
                    }

                    // Added in every not-yet-granted case, duplicates included, so each caller is
                    // notified when the result for its code arrives.
                    permissionRequests.add(new PendingPermissionRequest(callback, requestCode));
                    log("requestPermission added permissionRequests size:" + permissionRequests.size());
                }

                permissionGranted = false;
            }
        }

        if (permissionGranted && callback != null){
            callback.onGranted(requestCode);
        }


        return permissionGranted;
    }

    /**
     * Checks against the application context. On API 23 and above it returns true only if the
     * permission is currently granted; below that it always returns true.
     */
    private boolean checkPermission(Activity activity, String permission){
        boolean permissionGranted = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(PrimoApplication.getInstance().getApplicationContext(), permission)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionGranted = false;
            }
        }
        return permissionGranted;
    }

    /**
     * Keeps the code only for telephony-related permissions, compared ignoring case. A null or any
     * other permission is not recorded, and repeated codes are not deduplicated.
     */
    private void recordCallPermissionCode(String permission, int requestCode) {
        if(permission != null && (permission.equalsIgnoreCase(Manifest.permission.READ_PHONE_STATE)
                || permission.equalsIgnoreCase(Manifest.permission.CALL_PHONE)
                || permission.equalsIgnoreCase(Manifest.permission.READ_CALL_LOG)
                || permission.equalsIgnoreCase(Manifest.permission.WRITE_CALL_LOG)
                || permission.equalsIgnoreCase(Manifest.permission.ADD_VOICEMAIL)
                || permission.equalsIgnoreCase(Manifest.permission.USE_SIP)
                || permission.equalsIgnoreCase(Manifest.permission.PROCESS_OUTGOING_CALLS))) {

            callPermissionCodes.add(requestCode);
        }
    }

    /**
     * If the granted code was recorded, this calls CallEngine.reset once per matching entry, then
     * clears all recorded codes. Example: with codes [3, 7] and result 3 granted, reset runs once
     * and the list becomes empty.
     */
    private void clearCallPermissionCode(int requestCode) {
        boolean needToReset  = false;
        if ((callPermissionCodes != null) &&  !callPermissionCodes.isEmpty()) {
            for (Integer callPermissionCode : callPermissionCodes) {

                if (callPermissionCode== requestCode) {
                    needToReset = true;
                    CallEngine.reset();

                }
            }
        }
        if (needToReset){
            callPermissionCodes.clear();
        }
    }

    private void log(String msg){
        LogManager.getInstance().logEntry(Log.DEBUG, -1, LOG_TAG, msg);
    }

    private void logError(String msg, Exception e){
        LogManager.getInstance().logWithCodeError(1, -1, LOG_TAG, msg, e);
    }
}
