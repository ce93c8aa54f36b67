/*
 * Turns incoming Firebase push messages into app actions and system notifications. handleMessage
 * reads the JSON text stored under the "message" data key. Only while a user is logged in, it
 * dispatches on the payload's "type" field to RecentsManager, NotificationHelper, UserPreferences,
 * MessageTaskManager and ApiRequestManager. When parsing or dispatching throws, it falls back to
 * showNotification, which builds a notification directly from the raw data map. The handler keeps
 * no state of its own beyond its single instance, which getInstance creates on first use.
 */
package com.ba.mobile.android.primo.api.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.account.MessageTaskManager;
import com.ba.mobile.android.primo.account.NotificationHelper;
import com.ba.mobile.android.primo.account.RecentsManager;
import com.ba.mobile.android.primo.activity.UserActionActivity;
import com.ba.mobile.android.primo.api.server.message.ServerMessage;
import com.ba.mobile.android.primo.api.model.ResponseEnvelope;
import com.ba.mobile.android.primo.api.pps.payload.CallNotification;
import com.ba.mobile.android.primo.api.pps.payload.ChatNotification;
import com.ba.mobile.android.primo.api.pps.payload.MissedCallNotification;
import com.ba.mobile.android.primo.api.service.ApiRequestManager;
import com.ba.mobile.android.primo.messaging.xmpp.chat.ChatMessageBuilder;
import com.ba.mobile.android.primo.messaging.xmpp.packet.ChatMessage2;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.primo.mobile.android.app.R;

import java.util.Map;

import org.json.JSONObject;

public class PushMessageHandler {
    private static final String LOG_TAG = "c";
    private static PushMessageHandler instance;

    /**
     * The instance is created on the first call and reused afterwards. The private constructor
     * means instances come only from here.
     */
    public static PushMessageHandler getInstance() {
        if (instance == null) {
            instance = new PushMessageHandler();
        }
        return instance;
    }

    private PushMessageHandler() {

    }

    /**
     * Expects JSON under the "message" key with a "type" field. Non-JSON text or a missing "type"
     * throws inside the second try and ends in the fallback notification.
     */
    public void handleMessage(RemoteMessage message) {
        try {
            // Only the log line is guarded here; an exception while logging is caught so that
            // processing still goes on.
            if (message != null) {
                logInfo("parse message: from = " + message.getFrom() + ", message ID = " + message.getMessageId() + ", send Time = " + message.getSentTime() + ", data" + message.getData());

            }
        } catch (Exception ex) {
            logError("parse message ", ex);
        }
        String msg = message.getData().get("message");

        try {
            JSONObject jObject = new JSONObject(msg);
            if (jObject != null) {
                logInfo("GCM: " + jObject.toString());

                // For a logged-out user a parsed message produces nothing, not even the fallback
                // notification.
                if (AccountManager2.getInstance().isLoggedIn()) {
                    String type = jObject.getString("type");

                    switch (type) {
                        //pps things goes down here
                        case "missed_call": {
                            // The whole payload is mapped onto MissedCallNotification, added to
                            // recents first and then shown to the user.
                            MissedCallNotification missedCallNotification = new Gson().fromJson(msg, MissedCallNotification.class);
                            logInfo("Notify user for missed call in GcmIntentService ");
                            RecentsManager.getInstance().addReceivedMessages(missedCallNotification);
                            NotificationHelper.getInstance().notifyMissedCallsFromPps(missedCallNotification);
                        }
                        break;
                        case "chat": {
                            ChatMessage2 chatMessage = new Gson().fromJson(msg, ChatMessageBuilder.class).returnChatMessage();
                            // Bubble counters are keyed 2 for chat and 1 for calls. The chat
                            // counter is raised and stored, and the badge shows the sum: chat 3
                            // and call 2 store 4 and show 6.
                            int chatCounter = UserPreferences.getInstance().getDrawerBubbleNotificationsCounter(2);
                            logInfo("Chat counter notification is " + chatCounter);
                            int callCounter = UserPreferences.getInstance().getDrawerBubbleNotificationsCounter(1);
                            logInfo("Call counter notification is " + callCounter);
                            UserPreferences.getInstance().setDrawerBubbleNotificationsCounter(++chatCounter, 2);
                            int value = (chatCounter + callCounter);
                            logInfo("VALUES counter notification is " + value);
                            NotificationHelper.getInstance().updateBadgeCount(value);

                            logInfo("Received chat notifiction through GCM " + chatMessage.writeString());
                            // The counter and badge are already updated at this point. The
                            // notification is skipped when the sender is missing or matches the
                            // logged-in username, compared ignoring case.
                            if (chatMessage != null && chatMessage.getFrom() != null && !chatMessage.getFrom().equalsIgnoreCase(AccountManager2.getInstance().getUsername2())) {
                                NotificationHelper.getInstance().notifyChatMessage(chatMessage, true, true);
                            }
                            break;
                        }
                        case "sms": {
                            // SMS payloads are converted through ChatNotification and always
                            // notified, with no sender filter and no change to the badge counters.
                            ChatMessage2 chatMessage = new Gson().fromJson(msg, ChatNotification.class).toChatMessage();
                            NotificationHelper.getInstance().notifyChatMessage(chatMessage, true, true);
                        }
                        break;
                        case "call":
                            CallNotification callNotification = new Gson().fromJson(msg, CallNotification.class);
                            NotificationHelper.getInstance().notifyIncomingCall(callNotification.getData().getFrom());
                            break;
                        case "buybal":
                        case "bal":
                        case "adb_sync":
                        case "rew":
                        case "diddel":
                        case "didwarn":
                            // ok stays true unless the payload names a different user. A missing
                            // or empty username, or a failure while reading it, still lets the
                            // message through.
                            boolean ok = true;
                            ServerMessage serverMessage = new Gson().fromJson(msg, ServerMessage.class);
                            try {
                                String usernameFromServer = serverMessage.getData().getB().getUsername();
                                if (usernameFromServer != null && !usernameFromServer.isEmpty()) {
                                    if (!AccountManager2.getInstance().getUsername2().equals(usernameFromServer)) {
                                        ok = false;
                                        logError("Notification for wrong user!", null);
                                    }
                                }
                            } catch (Exception ex) {
                                logError("can not parse username", ex);
                            }
                            if (ok) {
                                // Each of the six server types is routed by its H field. "voip"
                                // raises an incoming-call notification, "voice_mail" triggers a
                                // voice-mail check, and anything else goes to MessageTaskManager
                                // with true as its second argument.
                                if (serverMessage != null && serverMessage.getData() != null
                                        && "voip".equalsIgnoreCase(serverMessage.getData().getH())) {

                                    logInfo("We got notification for incoming call.");

                                    NotificationHelper.getInstance().notifyIncomingCallNp(serverMessage);

                                } else if (serverMessage != null && serverMessage.getData() != null
                                        && "voice_mail".equalsIgnoreCase(serverMessage.getData().getH())) {

                                    logInfo("We got notification for voice mail.");

                                    // Voice-mail payloads are parsed a second time as
                                    // ResponseEnvelope. The notification and the polling happen
                                    // only when the stored voice-mail account id equals the
                                    // payload's user id, so with no stored id nothing happens.
                                    ResponseEnvelope responseEnvelope =
                                            new Gson().fromJson(msg, ResponseEnvelope.class);

                                    String ownVmAccountId = UserPreferences.getInstance().getVoiceMailAccountId();
                                    if (ownVmAccountId != null
                                            && ownVmAccountId.equals(responseEnvelope.getData().getB().getUserId())) {

                                        NotificationHelper.getInstance().notifyVoiceMail(responseEnvelope.getData().getB().getCallerNumber());

                                        ApiRequestManager.getInstance().voiceMailPolling();
                                    }
                                } else {
                                    MessageTaskManager.getInstance().processServerMessage(serverMessage, true);
                                }
                            }
                            break;
                        case "zendesk": {
                            logInfo("Notify user for ZENDESK notification");
                            String infoMessage = PrimoApplication.getInstance().getApplicationContext().getString(R.string.zendesk_txt_info_message);
                            NotificationHelper.getInstance().notifyServiceMessage(infoMessage);
                        }
                        break;
                        // Unknown types are ignored without logging.
                        default:

                    }
                } else {
                    logInfo("We got notification but user is not logged in!!! Do nothing.");
                }
            }
        } catch (Exception e) {
            // Any exception from parsing or dispatch, such as a JSON or Gson error, a missing
            // field or a null data block, ends here. The raw data is then shown as a generic
            // notification instead of being dropped.
            logError("onMessageReceived", e);
            showNotification(message);


        }

    }

    /**
     * Copies the push data into a Bundle. If NotificationsManager.canPresentCard accepts it, the notification is built through
     * NotificationsManager; otherwise a plain notification opens UserActionActivity with the data as "push" extras.
     */
    private void showNotification(RemoteMessage remoteMessage) {
        Bundle extras = new Bundle();
        for (Map.Entry<String, String> e : remoteMessage.getData().entrySet()) {
            extras.putString(e.getKey(), e.getValue());
        }

        // canPresentCard checks the bundle to decide whether NotificationsManager can present this
        // payload as a card.
        if (com.facebook.notifications.NotificationsManager.canPresentCard(extras)) {
            Intent launchIntent = new Intent(PrimoApplication.getInstance().getApplicationContext(),
                    UserActionActivity.class);
            launchIntent.putExtra("notificationInAppFacebook", true);

            // when user tap the notify it will redirect to UserActionActivity
            com.facebook.notifications.NotificationsManager.presentNotification(PrimoApplication.getInstance().getApplicationContext(), extras, launchIntent, new com.facebook.notifications.NotificationsManager.NotificationExtender() {
                        @Override
                        public Notification.Builder extendNotification(Notification.Builder builder) {
                            // The extender only sets the app's small icon on the builder that the
                            // library creates.
                            builder.setSmallIcon(com.primo.mobile.android.app.R.drawable.notification_system_info_new);
                            return builder;
                        }
                    });

        } else {
            Context context = PrimoApplication.getInstance().getApplicationContext();
            Intent intent = new Intent(context, UserActionActivity.class)
                    .setAction(Intent.ACTION_VIEW)
                    .putExtra("push", extras);

            String title = extras.getString("title");
            String message = extras.getString("body");

            // Missing "title" or "body" extras fall back to fixed texts. The notification is
            // posted on the app's custom channel and closes itself when tapped.
            NotificationCompat.Builder notification = new NotificationCompat.Builder(context, "com.primo.mobile.android.app.primoChannel")// using new custom channel
                    .setSmallIcon(com.primo.mobile.android.app.R.drawable.notification_system_info_new)
                    .setContentTitle(title == null ? "Primo info"  : title)
                    .setContentText(message == null ? "Primo" : message)
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));


            NotificationManager notificationManager = (NotificationManager) PrimoApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);

            // A fixed id is used, so a newer fallback notification replaces an earlier one that is
            // still showing. Because the PendingIntent uses request code 0 with
            // FLAG_UPDATE_CURRENT, it also picks up the newest extras.
            notificationManager.notify(123, notification.build());
        }
    }

    private void logInfo(String msg) {
        LogManager.getInstance().logEntry(Log.DEBUG, -1, LOG_TAG, msg);
    }

    private void logError(String msg, Exception e) {
        // Errors are written with code 1. The exception may be null, as in the wrong-user case.
        LogManager.getInstance().logWithCodeError(1, -1, LOG_TAG, msg, e);
    }
}
