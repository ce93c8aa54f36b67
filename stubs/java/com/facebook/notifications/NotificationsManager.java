// Stand-in for Facebook in-app notifications: a push carries a card when its data has the "fb_push_card" key; presenting one posts a plain system notification that opens the given intent.
package com.facebook.notifications;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class NotificationsManager {

    private static final String CARD_KEY = "fb_push_card";
    private static final String PAYLOAD_KEY = "fb_push_payload";

    public interface NotificationExtender {
        Notification.Builder extendNotification(Notification.Builder builder);
    }

    public static boolean canPresentCard(Bundle extras) {
        return extras != null && extras.containsKey(CARD_KEY);
    }

    public static void presentNotification(Context context, Bundle extras, Intent launchIntent, NotificationExtender extender) {
        if (!canPresentCard(extras)) {
            return;
        }
        Intent intent = new Intent(launchIntent).putExtras(extras);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(extras.getString(PAYLOAD_KEY, ""))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        if (extender != null) {
            builder = extender.extendNotification(builder);
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(CARD_KEY.hashCode(), builder.build());
        }
    }

    public static boolean presentCardFromNotification(Activity activity) {
        Intent intent = activity.getIntent();
        // Only reports whether the launch intent carries a card and shows nothing, where the
        // library presents the card to the user.
        return intent != null && canPresentCard(intent.getExtras());
    }
}
