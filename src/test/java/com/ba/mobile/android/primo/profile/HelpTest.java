/*
 * Checks the help screen's links. The restart makes the app fetch the public URLs from the server
 * before help opens. The chatbot button must then load the server's support page in a web view.
 * The FAQ must load the URL held in a string resource, and contact must start the Zendesk contact
 * activity.
 */
package com.ba.mobile.android.primo.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.ba.mobile.android.primo.AppDriver;
import com.primo.mobile.android.app.R;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void helpOpensTheServersPagesTheFaqAndTheSupportScreens() {
		app.logInAsNewUser("i11help", "helpme123");
		app.restart();
		// Help is opened only after the URL request, so the chat button uses the server's address.
		app.waitFor("the public URLs", () -> app.server.lastCall("GetPublicURLs") != null);
		Nav.fromMyAccount(app, R.id.help_layout, "ZendeskFragment");

		Nav.open(app, R.id.zd_btn_chatbot, "WebPageViewerDialogFragment");
		app.waitFor("the chat page", () -> (app.server.baseUrl() + "/pages/support")
				.equals(shadowOf((WebView) app.view(R.id.web_page_view)).getLastLoadedUrl()));
		Nav.back(app, "ZendeskFragment");

		Nav.open(app, R.id.help_btn_faq, "FaqFragment");
		// The FAQ address comes from a string resource rather than from the server.
		assertEquals(app.activity.getString(R.string.my_account_txt_faq_url),
				shadowOf((WebView) app.view(R.id.web_view_faq)).getLastLoadedUrl());
		Nav.back(app, "ZendeskFragment");

		app.click(R.id.zd_btn_contact);
		assertEquals(ContactZendeskActivity.class.getName(), shadowOf(app.activity).getNextStartedActivity().getComponent().getClassName());
	}
}
