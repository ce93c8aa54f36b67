/*
 * Handles a reply typed into a chat notification. It reads the reply text and the target userName
 * from the intent and sends the text as SMS or chat through ChatMessagesManager. It then posts a
 * confirmation notification and, ten seconds later, asks NotificationHelper to remove that user's
 * chat notification.
 */
package com.ba.mobile.android.primo.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.util.Patterns;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.ChatMessagesManager;
import com.ba.mobile.android.primo.account.NotificationHelper;
import com.ba.mobile.android.primo.contacts.ContactCache;
import com.ba.mobile.android.primo.contacts.model.Contact;
import com.primo.mobile.android.app.R;

public class NotificationReplyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        boolean isSMS = false;

        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        Bundle extras = intent.getExtras();
        // Nothing happens unless both the RemoteInput results and the extras are present.
        if(remoteInput != null && extras != null) {
            // The "userName" extra must be non-null, since it goes straight into the phone-pattern
            // matcher.
            String userName = extras.getString("userName");
            CharSequence s = remoteInput.getCharSequence("keyNotificationReply");
            Bitmap icon = BitmapFactory.decodeResource(PrimoApplication.getInstance().getApplicationContext().getResources(),
                    R.mipmap.ic_launcher);
            //send chat or sms
            if (Patterns.PHONE.matcher(userName).matches()) {
                Contact contact = ContactCache.getInstance().getItemByPhone(userName);
                if (contact == null || !contact.isDeviceContact()) {
                    ChatMessagesManager.getInstance().sendSmsMessage(userName, userName, s.toString());
                    isSMS = true;
                }
                else {
                    ChatMessagesManager.getInstance().sendChatMessage(userName, s.toString());
                }

            } else {
                ChatMessagesManager.getInstance().sendChatMessage(userName, s.toString());
            }
            String formatedUserName = NotificationHelper.getInstance().getDisplayName(userName);
            // The title uses the SMS or IM string depending on isSMS, filled with
            // NotificationHelper's display name; auto-cancel dismisses it when tapped.
            NotificationCompat.Builder b = new NotificationCompat.Builder(context, "com.primo.mobile.android.app.primoChannel")
                            .setSmallIcon(R.drawable.notification_chat)
                            .setLargeIcon(icon)
                            .setAutoCancel(true)
                            .setContentTitle(isSMS ? context.getString(R.string.chat_toast_sms_sent, formatedUserName) : context.getString(R.string.chat_toast_IM_sent, formatedUserName));

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed ID means each new confirmation replaces the previous one instead of
            // stacking.
            mNotificationManager.notify(6896, b.build());
            scheduleClear(userName);

        }
    }

    /**
     * new Handler() binds to the current thread's looper, and onReceive runs on the main thread,
     * so the removal runs there after 10000 ms.
     */
    private void scheduleClear(final String userName){

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                NotificationHelper.getInstance().removeChatNotification(userName);
            }
        }, 10000);

    }
}
