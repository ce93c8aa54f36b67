package com.ba.mobile.android.primo.api.push;

import android.util.Log;

import java.util.Comparator;

import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.messaging.xmpp.packet.ChatMessage2;

public class MessageSorter {

    private static final String LOG_TAG = "a";

    /**
     * Orders messages by send time, earliest first; use it to sort chat lists ascending.
     */
    public static final Comparator<ChatMessage2> TIMESTAMP_COMPARATOR = new Comparator<ChatMessage2>() {

        @Override
        public int compare(ChatMessage2 m1, ChatMessage2 m2) {
            return timeComparator(m1, m2);
        }

        /**
         * Return a negative value if m1 was sent before m2, or 0 if were sent
         * at the same time, or a positive value if m1 was sent after m2.
         */
        public int timeComparator(ChatMessage2 m1, ChatMessage2 m2) {
            try {
                // Timestamps are compared as long values, so only the numeric time decides the
                // order.
                return Long.valueOf(m1.getTimestamp()).compareTo(m2.getTimestamp());
            } catch (Exception e) {
                LogManager.getInstance().logWithError(Log.DEBUG, LOG_TAG, "timeComparator Sort error", e);
            }
            // Reached only when the comparison throws. The pair is then ordered as m1 after m2.
            return 1;
        }

    };

}
