// Stand-in for the simplifii framework's in-app broadcaster (push messages to the open screen).
package simplifii.framework.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public final class GenericBroadcaster {

    public static final String ACTION_PUSH_BROADCAST = "ACTION_PUSH_BROADCAST";

    private GenericBroadcaster() {
    }

    public static void sendPushBroadcast(Context context, String title, String message) {
        Intent intent = new Intent(ACTION_PUSH_BROADCAST);
        intent.putExtra("pushTitle", title);
        intent.putExtra("pushMessage", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
