/*
 * Handles Firebase instance ID token refreshes. It drops the stored push registration id,
 * registers again only while a user is logged in, and then hands the current token to the Facebook
 * app events logger. Failures in that last step are logged and do not stop the method.
 */
package com.ba.mobile.android.primo.api.gcm.notifications;

import android.util.Log;

import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.api.gcm.GcmRegistrationManager;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class PrimoInstanceIDListenerService extends FirebaseInstanceIdService {
    private static final String TAG = PrimoInstanceIDListenerService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
        // Firebase calls this when the instance ID token changes. The old registration id is
        // cleared before any new registration, so a logged-out user is left with no stored id.
        logD("onTokenRefresh");
        GcmRegistrationManager.getInstance().removeRegistrationId();
        // only a logged in user gets the new token fetched and sent to the servers
        if(AccountManager2.getInstance().isLoggedIn()){
            GcmRegistrationManager.getInstance().register(null);
        }
        try{
            // Any exception from fetching the token or passing it on is caught here, so the
            // refresh callback never throws.
            String token= FirebaseInstanceId.getInstance().getToken();
            AppEventsLogger.setPushNotificationsRegistrationId(token);
        }catch (Exception e){
            logD("test - Failed to complete token refresh");
        }
    }
    /**
     * Routes messages to LogManager at INFO level with -1 as the second argument.
     */
    private void logD(String message) {
        LogManager.getInstance().logEntry(Log.INFO, -1, TAG, message);
    }
}
