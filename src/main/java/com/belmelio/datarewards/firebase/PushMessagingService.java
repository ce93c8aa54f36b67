/*
 * Handles incoming Firebase messages. A topic can come from the data payload or, failing that,
 * from the sender. When the topic parses, its operation triggers either a config or an update call
 * on DataRewardsModule. A message with no parsable topic but with a notification is passed on as a
 * push broadcast carrying its title and body. Any other message is only logged.
 */
package com.belmelio.datarewards.firebase;

import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.belmelio.datarewards.AppResources;
import com.belmelio.datarewards.DataRewardsModule;
import com.belmelio.sdk.core.util.Logger;

import java.util.Map;

import simplifii.framework.receivers.GenericBroadcaster;

public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String msgTopic = remoteMessage.getFrom();
        Logger.debug("datarewards", this, "onMessageReceived, topic = " + msgTopic);
        FirebaseTopic topic = null;
        Map<String, String> data = remoteMessage.getData();
        // the topic is taken from the data payload first, then from the sender
        if (data != null) {
            String topicId = data.get("firebase_topic");
            // An id that FirebaseTopic rejects with IllegalArgumentException leaves topic null, so
            // the sender is tried next.
            try {
                topic = new FirebaseTopic(topicId);
            } catch (IllegalArgumentException e) {
            }
        }
        if (topic == null) {
            try {
                topic = new FirebaseTopic(msgTopic);
            } catch (IllegalArgumentException e) {
            }
        }
        if (topic != null) {
            String operation = topic.getOperation();
            Logger.debug("datarewards", this, "operation/user id: " + operation + "/" + topic.getUserId());
            // Operations are compared with those of the fixed config and update topics, and any
            // other operation is ignored.
            if (FirebaseTopic.configTopic().getOperation().equals(operation)) {
                DataRewardsModule.config(this, null);
            } else if (FirebaseTopic.updateTopic().getOperation().equals(operation)) {
                DataRewardsModule.update(null);
            }
        } else if (remoteMessage.getNotification() != null) {
            Logger.info("datarewards", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            String msgTitle = remoteMessage.getNotification().getTitle();
            String msgBody = remoteMessage.getNotification().getBody();
            // A notification without a title falls back to the app name.
            if (TextUtils.isEmpty(msgTitle)) {
                msgTitle = getString(AppResources.string.app_name);
            }
            GenericBroadcaster.sendPushBroadcast(this, msgTitle, msgBody);
        }
    }
}
