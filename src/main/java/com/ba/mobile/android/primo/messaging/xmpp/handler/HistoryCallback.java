/*
 * Receives synced history pages; completed is false only for intermediate pages, and result is
 * null after a failed send.
 */
package com.ba.mobile.android.primo.messaging.xmpp.handler;

import com.ba.mobile.android.primo.messaging.xmpp.packet.MessageSyncResult;

public interface HistoryCallback {
    public void onFinished(MessageSyncResult result, boolean completed);
}
