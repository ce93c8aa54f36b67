/*
 * Two states only, so any state that is not connected counts as DISCONNECTED.
 */
package com.ba.mobile.android.primo.messaging;

/**
 * Whether the XMPP service is connected, as broadcast to the app.
 */
public enum ConnectionStatus {
    CONNECTED,
    DISCONNECTED
}
