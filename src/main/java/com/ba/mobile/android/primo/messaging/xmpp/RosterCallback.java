/*
 * Single-method callback; implementations must check for null before reading the roster.
 */
package com.ba.mobile.android.primo.messaging.xmpp;

import org.jivesoftware.smack.roster.Roster;

/**
 * Receives the roster of the current connection, or null when there is no connection.
 */
public interface RosterCallback {

    void onRoster(Roster roster);
}
