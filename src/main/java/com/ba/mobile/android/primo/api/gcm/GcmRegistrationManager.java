/*
 * Keeps the Firebase push token in UserPreferences together with the app version code it was saved
 * under, and treats a token from another version as absent. register() queues a callback and, when
 * no valid token is stored and no fetch is running, starts a RegisterTask. That task fetches the
 * token off the main thread, saves it, sends it to the web socket, XMPP, Zendesk and Facebook app
 * events, and then reports the outcome on the main thread to every queued callback. unregister()
 * deletes the Firebase token and clears the stored copy.
 */
package com.ba.mobile.android.primo.api.gcm;

import android.content.Context;
import android.os.AsyncTask;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.account.ZendeskManager;
import com.ba.mobile.android.primo.api.gcm.notifications.NotificationCallback;
import com.ba.mobile.android.primo.messaging.xmpp.connection.SmackConnection;
import com.ba.mobile.android.primo.network.PpsWebSocketManager2;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.ba.mobile.android.primo.util2.DeviceUtils;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GcmRegistrationManager {

    private static final String TAG = "" + GcmRegistrationManager.class.getSimpleName();

    // Firebase sender ID used to request and delete the push token
    private static final String FCM_SENDER_ID = "YOUR_FCM_SENDER_ID";

    /**
     * Created lazily by the synchronized getInstance, so all callers share one registration state.
     */
    private static GcmRegistrationManager instance = null;

    /**
     * Set on the worker thread when a RegisterTask starts fetching and cleared in notifyListeners
     * on the main thread; while it is true, register() starts no further task.
     */
    private boolean registering = false;
    /**
     * Lets getRegistrationId log a stored token only on its first successful read in the process.
     */
    private boolean showRegistrationId = true;
    /**
     * Callbacks waiting for the next RegisterTask outcome; guarded by locking the list itself,
     * filled by register and emptied by notifyListeners.
     */
    private final List<NotificationCallback> listeners = new ArrayList<>();

    private GcmRegistrationManager() {
    }

    public static synchronized GcmRegistrationManager getInstance() {
        if (instance == null) {
            instance = new GcmRegistrationManager();
        }
        return instance;
    }

    /**
     * A listener passed while a valid token is already stored stays in the list and is called only
     * when a later RegisterTask finishes.
     */
    public void register(NotificationCallback listener) {
        log("registerInBackground");
        String registrationId = getRegistrationId();
        synchronized (listeners) {
            if (listener != null)
                listeners.add(listener);
        }
        // An empty result means either no token or one saved under a different version code, so a
        // fresh fetch is needed.
        if (registrationId.length() == 0 && !registering) {
            log("registerInBackground: start RegisterAsyncTask");
            new RegisterTask().execute();
        }
    }

    public void unregister() {
        log("unregisterInBackground");
        new UnregisterTask().execute();
    }

    public String getRegistrationId() {
        String registrationId = UserPreferences.getInstance().getGcmRegistrationId();
        if (registrationId.length() == 0) {
            log("GCM: registration not found.");
            registrationId = "";
        } else if (showRegistrationId) {
            showRegistrationId = false;
            log("getRegistrationId: " + registrationId);
        }
        // A registration ID saved by another app version is not returned
        int registeredVersion = UserPreferences.getInstance().getApplicationVersion();
        int currentVersion = DeviceUtils.getAppVersionCode(PrimoApplication.getInstance().getApplicationContext());
        // Example: a token saved under version code 41 reads as empty once the app is at 42, even
        // though the preference still holds it.
        if (registeredVersion != currentVersion) {
            log("GCM: app version changed");
            registrationId = "";
        }

        return registrationId;
    }

    // send registrationId to server
    private void reRegisterToken() {
        // Runs on the RegisterTask worker thread right after a new token is saved, so
        // getRegistrationId below returns that token.
        log("reRegisterToken");

        // With no logged-in account, or while the app is logging out or registering, nothing is
        // sent and the stored token is cleared, so the next register() call fetches it again.
        if (!AccountManager2.getInstance().isLoggedIn() ||
                PrimoApplication.getInstance().isLoggingOut() ||
                PrimoApplication.getInstance().isRegistering()) {
            saveRegistrationId(null);
            return;
        }

        log("reRegisterToken: send to sockets");
        if (PpsWebSocketManager2.getInstance().isConnected()) {
            PpsWebSocketManager2.getInstance().reRegister();
        }

        if (SmackConnection.getInstance().isServiceConnected()) {
            SmackConnection.getInstance().resendRegistrationId();
        }

        ZendeskManager.getInstance().registerPush();

        com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().setPushToken(null);

        // A failure here is logged and does not undo the sends above.
        try {
            AppEventsLogger.setPushNotificationsRegistrationId(getRegistrationId());
        } catch (Exception e) {
            logError("Exception while automatically registering Firebase token with Appboy.", e);
        }
    }

    /**
     * Null is stored as empty. The current version code is saved alongside, so getRegistrationId
     * accepts the token only for this app version.
     */
    public void saveRegistrationId(String registrationId) {
        if (registrationId == null) {
            registrationId = "";
        }
        // Save the regid - no need to register again.
        int currentVersion = DeviceUtils.getAppVersionCode(PrimoApplication.getInstance().getApplicationContext());
        log("GCM: saving " + registrationId + " regId for app version " + currentVersion);
        UserPreferences.getInstance().setGcmRegistrationId(registrationId);
        UserPreferences.getInstance().setApplicationVersion(currentVersion);
    }

    /**
     * Writes version -1 so the stored version no longer matches the app's version code, then
     * clears the Facebook push ID. An exception there is logged locally and to Crashlytics but not
     * rethrown.
     */
    public void removeRegistrationId() {
        log("removeRegistrationId");
        UserPreferences.getInstance().setGcmRegistrationId("");
        UserPreferences.getInstance().setApplicationVersion(-1);
        try {
            AppEventsLogger.setPushNotificationsRegistrationId(null);
        } catch (Exception e) {
            LogManager.getInstance().logWithError(1, TAG, "AppBoy unregister push", e);
            final String message = "AppBoy unregister push: " + e.getLocalizedMessage();
            Crashlytics.log(message);
            Crashlytics.logException(e);
        }
    }

    /**
     * Deletes the Firebase token on a worker thread; its Boolean result is not read, since no
     * onPostExecute is defined.
     */
    private class UnregisterTask extends AsyncTask<Void, Void, Boolean> {

        protected Boolean unregisterDevice(Void... params) {
            boolean success = false;
            try {
                Context appContext = PrimoApplication.getInstance().getApplicationContext();
                if (appContext != null) {
                    FirebaseInstanceId.getInstance().deleteToken(FCM_SENDER_ID, "FCM");
                    log("GCM: device UNREGISTER");
                    removeRegistrationId();
                    success = true;
                }
            } catch (IOException ex) {
                logError("UnregisterAsyncTask", ex);
                removeRegistrationId();
            } catch (Exception ex) {
                logError("UnregisterAsyncTask", ex);
            }
            return success;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return unregisterDevice(params);
        }
    }

    private class RegisterTask extends AsyncTask<Void, Void, Boolean> {

        protected Boolean registerDevice(Void... params) {
            boolean success = false;
            try {
                Context appContext = PrimoApplication.getInstance().getApplicationContext();
                if (appContext != null) {
                    registering = true;

                    // getToken blocks on network work, which is why it runs inside doInBackground.
                    String firebaseToken = FirebaseInstanceId.getInstance().getToken(FCM_SENDER_ID, "FCM");
                    log("GCM: device registered, registration ID=" + firebaseToken);

                    // Save the regid - no need to register again.
                    if (firebaseToken != null && !firebaseToken.isEmpty()) {
                        saveRegistrationId(firebaseToken);
                        success = true;

                        reRegisterToken();
                    } else {
                        saveRegistrationId(null);
                    }
                } else {
                    logError("GCM: device registration, no context", null);
                }
            } catch (Exception ex) {
                logError("RegisterAsyncTask", ex);
                final String errorInfo = LogManager.getInstance().buildLogHeader("GCM error");
                Crashlytics.logException(new Throwable(errorInfo));
                Crashlytics.logException(ex);
            }
            return success;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return registerDevice(params);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            notifyListeners(success);
        }

        /**
         * Each queued listener gets exactly one callback. The list is then emptied and registering
         * is reset, which lets register() start a new task.
         */
        protected void notifyListeners(Boolean success) {
            synchronized (listeners) {
                if (!listeners.isEmpty()) {
                    for (NotificationCallback listener : listeners) {
                        if (success)
                            listener.onSuccess();
                        else
                            listener.onError();
                    }
                }
                listeners.clear();
            }
            registering = false;
        }
    }

    private void log(String message) {
        LogManager.getInstance().logEntry(4, -1, TAG, message);
    }

    private void logError(String message, Exception ex) {
        LogManager.getInstance().logWithCodeError(1, -1, TAG, message, ex);
    }
}
