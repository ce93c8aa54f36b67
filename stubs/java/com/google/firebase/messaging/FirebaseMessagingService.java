// Stand-in for Firebase Cloud Messaging's receiving service: started with a message in its intent (FirebaseMessaging.send),
// it hands the message to onMessageReceived on a background thread, as the real service does, and stops.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    static final String EXTRA_MESSAGE_ID = "google.message_id";
    static final String EXTRA_SENT_TIME = "google.sent_time";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final Bundle extras = intent != null && intent.getExtras() != null ? intent.getExtras() : new Bundle();
        final Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            if (!key.startsWith("google.")) {
                data.put(key, String.valueOf(extras.get(key)));
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // getFrom gives the app's package name here, where Firebase gives the sender id or
                // topic, and the notification is always null.
                onMessageReceived(new RemoteMessage(getPackageName(), extras.getString(EXTRA_MESSAGE_ID),
                        extras.getLong(EXTRA_SENT_TIME), data, null));
                stopSelf(startId);
            }
        }, "fcm-message").start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
