/*
 * Checks what happens when someone in the phone book signs up after the user. The server pushes an
 * event, the app raises a notification, and the contact's row turns from an invite into an app
 * user; the notification then opens that contact's profile. The new account is created while the
 * phone is offline and the server's push socket for the user is closed, so the event cannot be
 * seen until the network comes back. deliverPushes is called at each try of a wait, before the
 * check.
 */
package com.ba.mobile.android.primo;

import static com.ba.mobile.android.primo.ContactsImportTest.rows;
import static com.ba.mobile.android.primo.ContactsImportTest.signUpAndImport;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;

import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.primo.mobile.android.app.R;

import java.util.Arrays;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.phone.PhoneBook;
import standin.server.Account;

@RunWith(RobolectricTestRunner.class)
public class ContactJoinsTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void aContactWhoSignsUpLaterIsPushedNotifiedAndShownAsAnAppUser() throws Exception {
		PhoneBook phone = new PhoneBook();
		phone.add("Eve", "Long", "+14155550199");
		Application context = RuntimeEnvironment.getApplication();
		shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		app.launchToLogin();
		signUpAndImport(app, "join15user", "phonebook5", "join15@example.org");
		app.waitFor("the main screen", app::onMainScreen);
		((TabLayout) app.view(R.id.tab_layout)).getTabAt(3).select();
		app.waitFor("Eve to invite", () -> rows(app).size() == 1 && inviteShown());
		// Waits until the server holds the user's uploaded book, with Eve's number in it, before
		// she signs up.
		app.waitFor("the upload", () -> app.server.contacts.book(app.server.state.byUsername("join15user")).size() == 1);

		// The phone loses its network, and the server its push socket; meanwhile Eve signs up with her number
		Account me = app.server.state.byUsername("join15user");
		app.waitFor("the push token on the server", () -> app.server.lastCall("SetPushNotificationToken") != null);
		network(false);
		app.server.pps.close(me);
		// Creates Eve's account directly through the server's HTTP API, with her number as msisdn
		// and without the app, as her own phone would.
		FormBody form = new FormBody.Builder().add("username", "evelo15").add("password", "eveslong1").add("tos_accepted", "1")
				.add("first_name", "Eve").add("last_name", "Long").add("msisdn", "14155550199").build();
		new OkHttpClient().newCall(new Request.Builder().url(app.server.baseUrl() + "/pr/manageintl/3/app/api/manageintl__CreatePinlessAccount")
				.post(form).build()).execute().close();
		network(true);

		NotificationManager notifications = context.getSystemService(NotificationManager.class);
		// The notification is looked up by the id 6894 the app posts it under.
		app.waitFor("the pushed event's notification", () -> app.deliverPushes() && shadowOf(notifications).getNotification(6894) != null);
		Notification joined = shadowOf(notifications).getNotification(6894);
		// The expected text is two strings joined by a space, the second filled in with the
		// contact's full name.
		assertEquals(context.getString(R.string.notif_user_become_primo) + " " + context.getString(R.string.notif_txt_update_contact, "Eve Long"),
				joined.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		app.waitFor("Eve as an app user", () -> rows(app).equals(Arrays.asList("Eve Long")) && !inviteShown());
		assertEquals("evelo15", app.server.lastCall("RetrieveContactInfo").param("contact_login_name"));
		// The pushed message is kept in UserPreferences until handled, so an empty queue shows it
		// was processed rather than left for a later start.
		app.waitFor("the handled message out of the stored queue", () -> UserPreferences.getInstance().getPpsWebSocketMessages().isEmpty());

		// Starts the app with the notification's saved intent, as a tap on it would. Eve's profile
		// fragment is tagged "am" plus her username.
		app.openFromOutside(shadowOf(joined.contentIntent).getSavedIntent());
		app.waitFor("Eve's profile", () -> app.fragment("amevelo15") != null);
		assertEquals("Eve Long", DirectorySearchTest.text(app.fragment("amevelo15").getView(), R.id.primo_user_name));
	}

	/** The phone's network goes away or comes back, as the connectivity service reports it. */
	private static void network(boolean up) {
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// Both the available and the connected flags follow up, on Wi-Fi network info.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, up, up));
	}

	/**
	 * Builds the view of the list's first row from its adapter and tells whether its invite button
	 * is visible. The list must hold at least one row.
	 */
	private boolean inviteShown() {
		ListView list = app.view(R.id.user_listview);
		return list.getAdapter().getView(0, null, list).findViewById(R.id.invite_contact_btn).getVisibility() == View.VISIBLE;
	}
}
