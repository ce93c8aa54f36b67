/*
 * Turns a ChatMessage2 call record into a "message_format" element in the "jabber:client"
 * namespace, filling in the format, time, ids and sender. It then derives a call type and
 * direction from the numeric message type. setValue stores values by name, so a later call for the
 * same name replaces an earlier one. The two type checks below depend on that.
 */
package com.ba.mobile.android.primo.messaging.xmpp.extension;

import com.ba.mobile.android.primo.messaging.xmpp.handler.XmppMessageHandler;
import com.ba.mobile.android.primo.messaging.xmpp.packet.ChatMessage2;
import com.ba.mobile.android.primo.util2.PhoneNumbers;

import org.jivesoftware.smack.packet.DefaultExtensionElement;

public class ChatMessageExtension extends  DefaultExtensionElement {
    public ChatMessageExtension(ChatMessage2 chatMessage) {
        super("message_format", "jabber:client");
        setValue("format", chatMessage.getFormat());
        setValue("messageTime", chatMessage.getTime());
        // messageId and callId, set at the end, both take getCallId, so the two values always
        // match.
        setValue("messageId", chatMessage.getCallId());
        // When the sender looks like a phone number, both "from" and "fromDid" are replaced by the
        // username that XmppMessageHandler resolves from that JID. Otherwise the raw sender is
        // copied into both.
        final boolean keepDid = PhoneNumbers.isPhoneLike(chatMessage.getFrom());
        setValue("from",  keepDid ? XmppMessageHandler.getInstance().getPrimoUsernameFromJID(chatMessage.getFrom()) : chatMessage.getFrom());
        setValue("fromDid",  keepDid ? XmppMessageHandler.getInstance().getPrimoUsernameFromJID(chatMessage.getFrom()) : chatMessage.getFrom());
        // Types 4 and 5 are written as incoming audio and video calls with no "duration". Every
        // other type records the duration, even when the value is 0.
        if (chatMessage.getMsgType() == 4 || chatMessage.getMsgType() == 5) {
            if (chatMessage.getMsgType() == 4) {
                setValue("type", "audioCall");
            } else {
                setValue("type", "videoCall");
            }
            setValue("direction", "incoming");
        } else {
            setValue("duration", "" + chatMessage.getDuration());
        }

        // Types 0 to 3 set or override "type" and "direction"; types 4 and 5 match none of these
        // branches and keep the values set above. For example, type 1 with sender "15551234" gives
        // type "pstnCall" and direction "outgoing", while type 1 with a non-phone sender gives
        // "audioCall".
        if (chatMessage.getMsgType() == 0) {
            setValue("type", "audioCall");
            setValue("direction", "incoming");
        } else if (chatMessage.getMsgType() == 2) {
            setValue("type", "videoCall");
            setValue("direction", "incoming");
        } else if (chatMessage.getMsgType() == 1) {
            if (keepDid) {
                setValue("type", "pstnCall");
            } else {
                setValue("type", "audioCall");
            }
            setValue("direction", "outgoing");
        } else if (chatMessage.getMsgType() == 3) {
            setValue("type", "videoCall");
            setValue("direction", "outgoing");
        }

        setValue("callId", chatMessage.getCallId());
    }
}
