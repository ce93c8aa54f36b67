/*
 * Turns a received chat notification payload into a ChatMessage2, copying its sender, text,
 * format, recipient and time.
 */
package com.ba.mobile.android.primo.api.pps.payload;

import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.api.gcm.notifications.NotificationPayload;
import com.ba.mobile.android.primo.messaging.xmpp.packet.ChatMessage2;

import org.json.JSONObject;

public class ChatNotification extends NotificationPayload {
    private static final String TAG = "d";

    private ChatData data;

    /**
     * Returns null when data is absent; otherwise every field is copied before the sender check
     * and the timestamp parse, so those later steps can override or add to the copied values.
     */
    public ChatMessage2 toChatMessage() {
        ChatMessage2 lChatMessage2 = null;
        if (data != null) {
            lChatMessage2 = new ChatMessage2();
            lChatMessage2.setFrom(data.from);
            lChatMessage2.setMsg(data.msg);
            lChatMessage2.setFormat(data.format);
            lChatMessage2.setTo(data.to);
            lChatMessage2.setTime(data.time);
            // messages coming from a DID are delivered as plain text
            if (data.fromDID != null && !data.fromDID.isEmpty()) {
                lChatMessage2.setMsgType(16);
                lChatMessage2.setFormat("text/plain");
            }
            try {
                // For a time of "1500" the timestamp becomes 1500; a non-numeric or null time is
                // logged and no timestamp is set here.
                lChatMessage2.setTimestamp(Long.parseLong(data.time));
            } catch (NumberFormatException nfe) {
                LogManager.getInstance().logWithError(3, TAG,
                        "setTimestamp", nfe);
            }
        }
        return lChatMessage2;
    }

    class ChatData {
        private String from;
        private String msg;
        private String format;
        private String to;
        private String time;
        private String fromDID;
    }

    @Override
    public JSONObject makeJsonObject() {
        return null;
    }
}
