/*
 * Carries the reason the tunnel came up; MainFragment shows Connected for any such event, whatever
 * the reason.
 */
package com.belmelio.zero.events;

/**
 * Posted when the tunnel is up.
 */
public class ConnectionEvent {

    private final ConnectionReason reason;

    public ConnectionEvent(ConnectionReason reason) {
        this.reason = reason;
    }

    public ConnectionReason getReason() {
        return reason;
    }
}
