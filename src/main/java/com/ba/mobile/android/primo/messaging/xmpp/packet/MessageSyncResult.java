/*
 * Bundles the result of a message sync: the messages, the read markers and the time of the last
 * message.
 */
package com.ba.mobile.android.primo.messaging.xmpp.packet;

import java.util.ArrayList;

import com.ba.mobile.android.primo.messaging.xmpp.extension.DisplayedExtension;

public class MessageSyncResult {
	private ArrayList<ChatMessage2> messages;
	private ArrayList<DisplayedExtension> read;
	private long lastMessageTime;
	
	/**
	 * Leaves both lists null and lastMessageTime 0.
	 */
	public MessageSyncResult () {}
	
	public MessageSyncResult(ArrayList<ChatMessage2> messages, ArrayList<DisplayedExtension> read, long lastMessageTime) {
		this.messages = messages;
		this.read = read;
		this.lastMessageTime = lastMessageTime;
	}
	
	/**
	 * Returns the stored list itself, so changes by the caller show here too; the same holds for
	 * getMessages.
	 */
	public ArrayList<DisplayedExtension> getRead() {
		return read;
	}
	
	public ArrayList<ChatMessage2> getMessages() {
		return messages;
	}
	
	public long getLastMessageTime() {
		return lastMessageTime;
	}
}
