// Stand-in for Firebase Cloud Messaging: topic subscriptions kept in memory, and the delivery side (Google's servers and
// Play services) that hands a data message sent to this install's token to the app's messaging service.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging {

    /** The action of the app's service that receives messages. */
    public static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<String>());

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        // The topic is only recorded; send delivers to tokens, never to topics, so a subscription
        // changes no delivery.
        topics.add(topic);
    }

    /**
     * Sends a data message to a registration token, as a server does through FCM: when this install holds the token,
     * the first service of the app declared for {@link #MESSAGING_EVENT} is started with the message in its intent
     * (as Android starts it); answers whether the message was handed on.
     */
    public static boolean send(String token, Map<String, String> data) {
        // The device side of the delivery: the installed app that this process runs.
        final Context app = ActivityThread.currentApplication();
        if (app == null || !FirebaseInstanceId.getInstance().holds(token)) {
            return false;
        }
        final Intent intent = new Intent(MESSAGING_EVENT).setPackage(app.getPackageName());
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(intent, 0);
        if (services.isEmpty()) {
            return false;
        }
        // Only the first matching service gets the message, with the data as plain string extras.
        intent.setClassName(app, services.get(0).serviceInfo.name);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        intent.putExtra(FirebaseMessagingService.EXTRA_MESSAGE_ID, UUID.randomUUID().toString());
        intent.putExtra(FirebaseMessagingService.EXTRA_SENT_TIME, System.currentTimeMillis());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                app.startService(intent);
            }
        });
        return true;
    }
}
