/*
 * Pairs a message id with its recipient as a light ChatEntity.
 */
package com.ba.mobile.android.primo.messaging.xmpp.packet;

import com.ba.mobile.android.primo.messaging.xmpp.handler.ChatEntity;

public class MessageReference implements ChatEntity
{
	private String messageId;
	private String to;
	public MessageReference(String messageId, String to)
	{
		this.messageId = messageId;
		this.to = to;
	}

	public String getMessageId()
	{
		return messageId;
	}

	public String getTo()
	{
		return to;
	}
}
