/*
 * Receives SMS broadcasts and extracts a verification code for the callback supplied by its owner.
 */
package com.belmelio.datarewards.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads incoming SMS and hands the first 4 to 6 digit code in one to the callback.
 */
class SMSListener extends BroadcastReceiver {

    interface SmsCallback {
        void onSmsReceived(String text);
    }

    /**
     * Word boundaries keep longer numbers out: "Code 482913." yields 482913, while a seven-digit
     * run such as 1234567 yields nothing.
     */
    private static final Pattern CODE = Pattern.compile("\\b(\\d{4,6})\\b");

    private final SmsCallback callback;

    SMSListener(SmsCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null) {
            return;
        }
        // The parts of a multi-part message are checked one by one, so a code split across parts
        // is not found. The first match ends the loop, so the callback fires at most once per
        // broadcast.
        for (SmsMessage message : messages) {
            String body = message != null ? message.getMessageBody() : null;
            if (body != null) {
                Matcher matcher = CODE.matcher(body);
                if (matcher.find()) {
                    callback.onSmsReceived(matcher.group(1));
                    return;
                }
            }
        }
    }
}
