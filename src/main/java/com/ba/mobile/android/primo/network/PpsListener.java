/*
 * Callbacks through which PpsWebSocketManager reports socket opening and closing, each decoded
 * incoming notification type, the raw text of every frame, and errors. Most calls carry the
 * manager's random clientID, while its error reports pass -2, or 0 for a missed ping.
 */
package com.ba.mobile.android.primo.network;

import com.ba.mobile.android.primo.api.server.message.ServerMessage;
import com.ba.mobile.android.primo.api.pps.payload.CallNotification;
import com.ba.mobile.android.primo.api.pps.payload.ChatNotification;
import com.ba.mobile.android.primo.api.pps.payload.MissedCallNotification;
import com.ba.mobile.android.primo.api.pps.payload.PpsStatusEvent;

public interface PpsListener {
    void onWelcome();

    void onSocketOpened(int clientID);

    /**
     * code is the socket's close code, turned into 401 or 403 when close code 6 has a reason
     * containing that number, or 1000 after an explicit disconnect.
     */
    void onSocketClosed(int clientID, int code);

    void onAddressBookSync(ServerMessage serverMessage, int clientID);

    void onSuccessReferral(PpsStatusEvent event, int clientID);

    void onCall(CallNotification callNotification, int clientID);

    void onChat(ChatNotification chatNotification, int clientID);

    void onMissedCall(MissedCallNotification missedCallNotification, int clientID);

    void onEndpoint(ServerEndpoint endpoint, int clientID);

    /**
     * Receives only the msg field of a message whose type is not recognised, not the full text.
     */
    void onUnknownMessage(String message);

    void onMessage(String msg, int clientID);

    void onServerError(String err, int clientID);
}
