// Stand-in for liblinphone 4.x (org.linphone.core), which no registry serves: an in-process SIP core, no SIP on the wire.
package org.linphone.core;

public interface ChatMessageListener {
    void onMsgStateChanged(ChatMessage message, ChatMessage.State state);
    void onFileTransferRecv(ChatMessage message, Content content, Buffer buffer);
    Buffer onFileTransferSend(ChatMessage message, Content content, int offset, int size);
    void onFileTransferProgressIndication(ChatMessage message, Content content, int offset, int total);
    void onParticipantImdnStateChanged(ChatMessage message, ParticipantImdnState state);
}
