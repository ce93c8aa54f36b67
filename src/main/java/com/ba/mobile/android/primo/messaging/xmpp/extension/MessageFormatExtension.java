/*
 * Builds and reads the "message_format" element in "jabber:client" that carries message metadata.
 * The metadata includes format, time, id, type, SMS sender fields, delete markers and call
 * details. The two constructors build outgoing chat/delete and SMS elements. The static extract
 * methods look the element up on a received Message and substitute defaults when it or a value is
 * absent.
 */
package com.ba.mobile.android.primo.messaging.xmpp.extension;

import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.api.push.DeviceInfo;
import com.ba.mobile.android.primo.util2.DateTimeUtils;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;

public class MessageFormatExtension extends DefaultExtensionElement {
    private static final String TAG = "b";
    /**
     * Chat or delete-history element. A non-null delete value switches the type from "chat" to
     * "delete" and stores that value under "delete".
     */
    public MessageFormatExtension(String format, String time, String delete) {
        super("message_format", "jabber:client");
        setValue("format", format);
        setValue("messageTime", time);
        // The id is the time string followed by the device's Android id. Two messages built with
        // the same time on one device therefore get the same id.
        final String messageId = time + DeviceInfo.getAndroidId();
        setValue("messageId", messageId);
        if (delete != null) {
            setValue("delete", delete);
            setValue("type", "delete");
        } else {
            setValue("type", "chat");
        }
    }
    /**
     * SMS element: the type is always "sms", and the "send" flag is written only when send is
     * true.
     */
    public MessageFormatExtension(String format, String time, String sms_from, String sms_fromDid, boolean send) {
        super("message_format", "jabber:client");
        setValue("format", format);
        setValue("messageTime", time);
        final String messageId = time + DeviceInfo.getAndroidId();
        setValue("messageId", messageId);
        setValue("from", sms_from);
        setValue("fromDid", sms_fromDid);
        setValue("type", "sms");
        if(send)
            setValue("send", "");
    }
    /**
     * Resolves the format. A stored format is returned as is, even an empty one. With no format, a
     * non-empty "delete" value yields "deleted_history", and every other case yields "text/plain".
     */
    public static String extractFormat(Message message) {
        DefaultExtensionElement extension =
                (DefaultExtensionElement) message.getExtension("message_format", "jabber:client");
        String format = extension != null? extension.getValue("format"): null;
        if (format == null) {
            if (extension != null) {
                String delete = extension.getValue("delete");
                if (delete != null && !delete.isEmpty()) {
                    format = "deleted_history";
                } else {
                    format = "text/plain";
                }
            } else {
                format = "text/plain";
            }
        }
        return format;
    }
    public static String extractTime(Message message) {
        DefaultExtensionElement extension =
                (DefaultExtensionElement) message.getExtension("message_format", "jabber:client");
        String time = extension != null? extension.getValue("messageTime"): null;
        try {
            // Used only to check that the value is numeric; the parsed number is discarded, and
            // the original string, such as "1700000000000", is returned.
            Long.valueOf(time);
        } catch (NumberFormatException nfe) {
            //if the time is missing or not a number assume the message is now
            time = "" + DateTimeUtils.utcTimeMillis();
        }

        return time;
    }

    /**
     * Returns null when the element or its "messageId" is missing; no id is generated here.
     */
    public static String extractID(Message message) {
        DefaultExtensionElement extension = (DefaultExtensionElement) message.getExtension("message_format", "jabber:client");
        String id = extension != null? extension.getValue("messageId"): null;

        return id;
    }

    public static String extractUserDeleteHistory(Message message) {
        DefaultExtensionElement extension =
                (DefaultExtensionElement) message.getExtension("message_format", "jabber:client");
        String deleteUser = extension != null? extension.getValue("delete"): null;

        return deleteUser;
    }

    public static String extractFromForSMS(Message message) {
        DefaultExtensionElement extension =
                (DefaultExtensionElement) message.getExtension("message_format", "jabber:client");
        String sms_from = extension != null? extension.getValue("from") : null;

        return sms_from;
    }
    public static String extractFromDIDForSMS(Message message) {
        DefaultExtensionElement extension =
                (DefaultExtensionElement) message.getExtension("message_format", "jabber:client");
        String sms_fromDid = extension != null? extension.getValue("fromDid") : null;

        return sms_fromDid;
    }
    /**
     * True whenever a "send" value exists, even an empty one, matching the empty value the SMS
     * constructor writes.
     */
    public static boolean extractSendForSMS(Message message) {
        DefaultExtensionElement extension =
                (DefaultExtensionElement) message.getExtension("message_format", "jabber:client");
        return extension != null && extension.getValue("send") != null;
    }

    /**
     * Prefers the explicit "type". Without one, the type is inferred from extractFormat: "sms" or
     * "delete" (any case) map to those types and anything else to "chat". With no element at all,
     * the result is "chat". For example, a delete element with no format or type gives
     * "deleted_history" from extractFormat, which matches neither name, so the type is "chat".
     */
    public static String extractMessageType(Message message) {
        DefaultExtensionElement extension =
                (DefaultExtensionElement) message.getExtension("message_format", "jabber:client");
        String type = extension != null ? extension.getValue("type") : null;
        if (type == null) {
            if (extension != null) {
                String format = extractFormat(message);
                // extractFormat can return an empty string when "format" is stored but empty, so
                // this check is still needed.
                if (format != null && !format.isEmpty()) {
                    if (format.equalsIgnoreCase("sms")) {
                        type = "sms";
                    } else if (format.equalsIgnoreCase("delete")) {
                        type = "delete";
                    } else {
                        type = "chat";
                    }
                } else {
                    type = "chat";
                }
            } else {
                type = "chat";
            }
        }
        return type;
    }

    /** @noinspection WeakerAccess*/
    public static String extractDirection(Message message) {
        DefaultExtensionElement extension =
                (DefaultExtensionElement) message.getExtension("message_format", "jabber:client");
        return extension != null ? extension.getValue("direction") : null;
    }

    /** @noinspection WeakerAccess, UnusedReturnValue*/
    public static int extractDuration(Message message) {
        // The result stays 0 when the element or value is absent or the value is not an integer.
        // Only the non-numeric case is logged.
        int duration = 0;
        DefaultExtensionElement extension =
                (DefaultExtensionElement) message.getExtension("message_format", "jabber:client");
        String sDuration = extension != null ? extension.getValue("duration") : null;

        if (sDuration != null) {
            try {
                duration = Integer.valueOf(sDuration);
            } catch (NumberFormatException nfe) {
                // not a valid number, so the duration stays 0
                LogManager.getInstance().logWithError(3, TAG, "extractDuration:cast", nfe);
            }
        }
        return duration;
    }

    /** @noinspection WeakerAccess*/
    public static String extractCallId(Message message) {
        DefaultExtensionElement extension =
                (DefaultExtensionElement) message.getExtension("message_format", "jabber:client");
        return extension != null ? extension.getValue("callId") : null ;
    }
}
