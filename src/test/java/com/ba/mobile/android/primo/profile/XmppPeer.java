/*
 * Opens a second XMPP login for a test account so a test can see which presences the app
 * broadcasts. The constructor connects, logs in with resource "test" and records every incoming
 * presence. sawFromApp leaves out this session's own presences by that resource. Callers
 * disconnect the connection when they are done.
 */
package com.ba.mobile.android.primo.profile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

import standin.server.Account;
import standin.server.Ejabberd;

/** A second XMPP session of a test account on ejabberd (resource "test"), beside the app's own session. */
final class XmppPeer {

	/**
	 * Kept visible so the test can disconnect it at the end.
	 */
	final XMPPTCPConnection connection;
	/** The presences that reached this session, oldest first. */
	final List<Presence> presences = new CopyOnWriteArrayList<>();

	XmppPeer(Account account) throws Exception {
		connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setServiceName(Ejabberd.DOMAIN)
				.setHost("127.0.0.1").setResource("test").setUsernameAndPassword(account.xmppUsername, account.xmppPassword)
				.setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
		// Registered before connect and login so no presence that arrives during login is missed;
		// the async listener adds from another thread, which is why presences is a
		// CopyOnWriteArrayList.
		connection.addAsyncStanzaListener(stanza -> presences.add((Presence) stanza), StanzaTypeFilter.PRESENCE);
		connection.connect();
		connection.login();
	}

	/** Whether the app's session (any resource but this one) sent a presence with this status and priority. */
	boolean sawFromApp(String status, int priority) {
		// Presences whose sender ends in /test come from this session and are skipped. Priority
		// must also match; for example PresenceStatusTest asks for "away" with priority 4.
		return presences.stream().anyMatch(p -> !p.getFrom().endsWith("/test") && status.equals(p.getStatus())
				&& p.getPriority() == priority);
	}
}
