/*
 * Builds a ChatMessage2 from the held sender, text and format, cutting the sender down to the part
 * before its first "@" and falling back to "text/plain" when no format is held.
 */
package com.ba.mobile.android.primo.messaging.xmpp.chat;

import com.ba.mobile.android.primo.messaging.xmpp.packet.ChatMessage2;

public class ChatMessageBuilder {
    private static final String TAG = "a";
    private String from;
    private String msg;
    private String format;
    public ChatMessage2 returnChatMessage(){
        ChatMessage2 chatMessage = new ChatMessage2();
        // keep only the user part of the JID
        chatMessage.setFrom(from != null? from.split("@")[0] : from);
        chatMessage.setMsg(msg);
        if (format != null) {
            chatMessage.setFormat(format);
        } else {
            chatMessage.setFormat("text/plain");
        }
        return chatMessage;
    }

}
