/*
 * Handles incoming Firebase Cloud Messaging messages. A FirebaseTopic is parsed first from the
 * "firebase_topic" data entry and, failing that, from the sender. When a topic parses, its
 * operation selects reloading the config or updating the module through LockScreenModule, and any
 * other operation is ignored. When neither parses, the message's notification payload, if present,
 * is posted as a system notification that opens SettingsActivity.
 */
package com.belmelio.lockscreen.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.belmelio.lockscreen.AppResources;
import com.belmelio.lockscreen.LockScreenModule;
import com.belmelio.lockscreen.SettingsActivity;
import com.belmelio.sdk.core.log.Logger;

import java.util.Map;

public class FBMReceiver extends FirebaseMessagingService {

    /**
     * A missing title falls back to the app name; the body is passed through as it is, even when
     * null.
     */
    private void showNotification(RemoteMessage.Notification notification) {
        String title = notification.getTitle();
        if (title == null) title =  getString(AppResources.string.app_name);

        String body = notification.getBody();

        Intent notificationIntent = new Intent(this, SettingsActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT gives a pending intent that can be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(AppResources.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed notification id 0 makes each new message replace the previous notification
        // instead of adding another.
        notificationManager.notify(0, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        Logger.logWithSource("lockapp",this,"onMessageReceived, topic = "+from);

        FirebaseTopic topic = null;
        Map<String, String> data = remoteMessage.getData();
        if (data != null) {
            String topicString = data.get("firebase_topic");
            // An IllegalArgumentException from FirebaseTopic leaves topic null, so the sender is
            // tried next.
            try {
                topic = new FirebaseTopic(topicString);
            } catch (IllegalArgumentException e) {
                // Fail silently
            }
        }

        // The sender from getFrom is the fallback when the data payload gave no usable topic.
        if (topic == null) {
            try {
                topic = new FirebaseTopic(from);
            } catch (IllegalArgumentException e) {
                // Fail silently
            }
        }

        if(topic != null){
            final String operation = topic.getOperation();

            Logger.logWithSource("lockapp",this,"operation/user id: "+operation+"/"+topic.getUserId());
            // The config operation is checked first; a topic matching neither the config nor the
            // update operation does nothing and shows no notification.
            if (FirebaseTopic.configTopic().getOperation().equals(operation)) {
                // Load a new config file
                LockScreenModule.loadConfig(null);
            } else if (FirebaseTopic.updateTopic().getOperation().equals(operation)) {
                // Update this component
                LockScreenModule.update(null);
            }

        } else {
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            if (notification != null) {
                showNotification(notification);
            }
        }
    }

}
