/*
 * Groups Linphone callback interfaces under one empty parent type. SipErrorListener extends both
 * sub-interfaces, so its implementers must handle call state, message state, errors and failures.
 */
package com.ba.mobile.android.primo.voip;

import org.linphone.core.Call;
import org.linphone.core.ChatMessage;

public interface SipListener  {

    interface CallStateListener extends SipListener {
        void onCallStateChanged2(Call call, Call.State state, String message);
    }

    interface ChatMessageListener2 extends SipListener {
        void onChatMessageState(ChatMessage chatMessage, ChatMessage.State state);
    }

    interface SipErrorListener extends CallStateListener, ChatMessageListener2 {
        void onSipError(Exception e);
        void onSipFailure(Exception e);
    }
}
