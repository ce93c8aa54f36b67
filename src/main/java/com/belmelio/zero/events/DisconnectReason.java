/*
 * The values a DisconnectEvent carries to say why the tunnel is not up.
 */
package com.belmelio.zero.events;

/**
 * Why the VPN went down or could not come up.
 */
public enum DisconnectReason {
    USER_BLOCKED,
    AIRPLANE_MODE_ON,
    APPLICATION_DISCONNECT
}
