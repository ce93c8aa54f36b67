/*
 * Receives Firebase push messages and hands each non-null one to the shared PushMessageHandler
 * instance; a null message is dropped without processing or logging.
 */
package com.ba.mobile.android.primo.api.gcm;

import com.ba.mobile.android.primo.api.push.PushMessageHandler;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class GcmIntentService extends FirebaseMessagingService {
    private static final String TAG = "GcmIntentService";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (message != null) {
            PushMessageHandler.getInstance().handleMessage(message);
        }
    }
}
