// Stand-in for liblinphone 4.x (org.linphone.core), which no registry serves: an in-process SIP core, no SIP on the wire.
package org.linphone.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A SIP MESSAGE. Sending makes it InProgress; on a later iterate the in-process gateway takes it
 * (Delivered), refuses one about a call it does not know (481, NotDelivered), or it fails with 503
 * when the network is unreachable (NotDelivered).
 */
public class ChatMessage {

    /**
     * Fewer states than liblinphone, which also has Idle, DeliveredToUser, Displayed and the
     * file-transfer states.
     */
    public enum State {
        InProgress, Delivered, NotDelivered
    }

    private final Core core;
    private final Address toAddress;
    private final String text;
    private final Map<String, String> customHeaders = new LinkedHashMap<>();
    private volatile ChatMessageListener listener;
    private volatile State state;
    private volatile ErrorInfo errorInfo = new ErrorInfo(Reason.None, 0, null);

    ChatMessage(Core core, Address toAddress, String text) {
        this.core = core;
        this.toAddress = toAddress;
        this.text = text;
    }

    void send() {
        changeState(State.InProgress);
        core.post(new Runnable() {
            @Override
            public void run() {
                if (!core.isNetworkReachable()) {
                    errorInfo = new ErrorInfo(Reason.IOError, 503, "Service Unavailable");
                    changeState(State.NotDelivered);
                } else if (SipGateway.message(ChatMessage.this)) {
                    errorInfo = new ErrorInfo(Reason.None, 200, "OK");
                    changeState(State.Delivered);
                } else {
                    errorInfo = new ErrorInfo(Reason.NotFound, 481, "Call Does Not Exist");
                    changeState(State.NotDelivered);
                }
            }
        });
    }

    private void changeState(final State newState) {
        state = newState;
        core.post(new Runnable() {
            @Override
            public void run() {
                ChatMessageListener l = listener;
                if (l != null) {
                    l.onMsgStateChanged(ChatMessage.this, newState);
                }
            }
        });
    }

    public void setListener(ChatMessageListener listener) {
        this.listener = listener;
    }

    public void addCustomHeader(String name, String value) {
        synchronized (customHeaders) {
            customHeaders.put(name, value);
        }
    }

    public String getCustomHeader(String name) {
        synchronized (customHeaders) {
            return customHeaders.get(name);
        }
    }

    public Address getToAddress() {
        return toAddress;
    }

    public ErrorInfo getErrorInfo() {
        return errorInfo;
    }

    @Override
    public String toString() {
        return "ChatMessage[to " + toAddress + ", \"" + text + "\", " + state + "]";
    }
}
