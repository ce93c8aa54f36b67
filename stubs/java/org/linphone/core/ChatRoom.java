// Stand-in for liblinphone 4.x (org.linphone.core), which no registry serves: an in-process SIP core, no SIP on the wire.
package org.linphone.core;

/** The SIP MESSAGE conversation with one peer. */
public class ChatRoom {

    /**
     * Only Created here; liblinphone also has Instantiated, Terminated and further states.
     */
    public enum State {
        Created
    }

    private final Core core;
    private final Address peerAddress;

    ChatRoom(Core core, Address peerAddress) {
        this.core = core;
        this.peerAddress = peerAddress;
    }

    public ChatMessage createMessage(String text) {
        return new ChatMessage(core, peerAddress.copy(), text);
    }

    public void sendChatMessage(ChatMessage message) {
        message.send();
    }

    @Override
    public String toString() {
        return "ChatRoom[" + peerAddress + "]";
    }
}
