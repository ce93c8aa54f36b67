/*
 * Holds a nested enum of six connection states; the outer class itself has no members.
 */
package com.ba.mobile.android.primo.messaging.xmpp.handler;

public class ConnectionState {
    public static enum State {
        CONNECTED,CONNECTING,RECONNECTING,DISCONNECTED,AUTHENTICATED,NONETWORK
    }
}
