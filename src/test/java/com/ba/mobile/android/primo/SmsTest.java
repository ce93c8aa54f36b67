/*
 * Checks that a message typed into a chat opened with a phone number travels as an SMS. It must be
 * recorded in the server's SMS log and pushed over the push socket of the account that holds that
 * number. It must also be stored in the local database and shown as exactly one chat row. The
 * other party opens its socket before the app logs in, so the push has a receiver.
 */
package com.ba.mobile.android.primo;

import static org.junit.Assert.assertEquals;

import com.ba.mobile.android.primo.database.PrimoDatabase;
import com.ba.mobile.android.primo.messaging.xmpp.packet.ChatMessage2;
import com.google.gson.JsonObject;
import com.primo.mobile.android.app.R;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.SmsApi;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {

	@Test
	public void anSmsToTheNumberOfAnotherAccountReachesItsPhone() throws Exception {
		ChatDriver chat = new ChatDriver();
		// The msisdn profile field gives the second account the number the chat below is opened
		// with.
		OtherParty other = new OtherParty(chat.app.server, "x13smsb", Map.of("msisdn", "15557770013"));
		other.openPushSocket();
		chat.logIn("x13smsa");
		chat.startChat("+15557770013");
		chat.app.waitFor("the SMS chat", () -> chat.app.view(R.id.edit_text_message).isShown());
		// The SMS-specific hint shows that the chat opened in SMS mode rather than as an app chat.
		assertEquals(chat.app.activity.getString(R.string.chat_edt_enter_text_sms), String.valueOf(((android.widget.TextView) chat.app.view(R.id.edit_text_message)).getHint()));

		chat.send("see you at eight");
		chat.app.waitFor("the SMS on the server", () -> !chat.app.server.sms.sent.isEmpty());
		SmsApi.Sms sms = chat.app.server.sms.sent.get(0);
		assertEquals("15557770013", sms.to);
		assertEquals("see you at eight", sms.text);
		assertEquals(chat.me, sms.from);
		chat.app.waitFor("the SMS at the other phone", () -> other.pushed("sms") != null);
		JsonObject data = other.pushed("sms").getAsJsonObject("data");
		assertEquals("see you at eight", data.get("msg").getAsString());
		assertEquals("x13smsb", data.get("to").getAsString());
		chat.app.waitFor("the stored SMS", () -> stored().size() == 1);
		assertEquals(16, stored().get(0).getMsgType());
		chat.app.waitFor("the SMS in the chat", () -> chat.rows().size() == 1 && chat.rows().get(0).startsWith("see you at eight |"));
	}

	/**
	 * Queries the number both with and without its leading plus, so the check holds whichever form
	 * the app stores the partner under.
	 */
	private static List<ChatMessage2> stored() {
		return PrimoDatabase.getInstance().getChatMessagesForPartners(List.of("15557770013", "+15557770013"), 20, Long.MAX_VALUE, 0);
	}
}
