/*
 * Carries why the tunnel went down or was refused; MainFragment shows Disconnected for any such
 * event.
 */
package com.belmelio.zero.events;

/**
 * Posted when the tunnel is down or was refused.
 */
public class DisconnectEvent {

    private final DisconnectReason reason;

    public DisconnectEvent(DisconnectReason reason) {
        this.reason = reason;
    }

    public DisconnectReason getReason() {
        return reason;
    }
}
