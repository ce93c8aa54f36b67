/*
 * Checks that importing contacts from the Contacts tab turns a device contact whose number belongs
 * to another app user into a raw contact under the app's own account type, joined to the device
 * contact and carrying call and chat data rows. Opening those rows from outside must then open the
 * chat and ring the other user. The server is seeded first, through HTTP posts made the way
 * another phone of the same account would make them. That upload happens before the app logs in,
 * so the server already holds the matching contact when the import runs. The device contacts
 * provider is filled through PhoneBook, and the app is then driven through AppDriver.
 */
package com.ba.mobile.android.primo;

import static com.ba.mobile.android.primo.ContactsImportTest.importFromTab;
import static com.ba.mobile.android.primo.ContactsImportTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.ba.mobile.android.primo.api.push.ProfileMimeTypes;
import com.ba.mobile.android.primo.authentication.PrimoSyncService;
import com.google.gson.JsonParser;
import com.primo.mobile.android.app.R;

import java.util.Arrays;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.linphone.core.Call;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.phone.PhoneBook;
import standin.server.Account;

@RunWith(RobolectricTestRunner.class)
public class PhoneBookAppContactTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void anAppUserAmongTheContactsGetsChatAndCallRowsThatOpenTheChatAndCall() throws Exception {
		Account carl = app.server.state.createAccount("carlr15", "secret17");
		carl.profile.put("first_name", "Carl");
		carl.profile.put("last_name", "Ray");
		// These digits match the number given to the uploaded contact and to the device contact
		// below, where the number carries a leading plus.
		carl.profile.put("msisdn", "14155550177");
		app.server.state.createAccount("pbk15user", "phonebook4");
		// The account's earlier phone uploaded its address book with Carl in it
		String token = JsonParser.parseString(post("/pr/manageintl/3/app/api/manageintl__LoginPinlessAccount",
				"username", "pbk15user", "password", "phonebook4")).getAsJsonObject().get("login_token").getAsString();
		// Uploads one contact with overwrite set; the JSON keys are the server API's own field
		// names.
		post("/svc/abintl/3/app/api/abintl__SendAddressBookContacts", "login_token", token, "overwrite", "1",
				"contacts", "[{\"co\":\"old-phone-1\",\"fn\":\"Carl\",\"ln\":\"Ray\",\"m1\":\"+14155550177\"}]");
		PhoneBook phone = new PhoneBook();
		// The raw contact id is kept so that the contact it is aggregated into can be compared
		// with the app's raw contact at the end.
		long carlRaw = phone.add("Carl", "Ray", "+14155550177");
		// This entry's number belongs to no account, so it shows in the tab but gets no app raw
		// contact; the wait below expects exactly one.
		phone.add("Ann", "Zane", "+14155550178");
		Application context = RuntimeEnvironment.getApplication();
		Phone.prepareDevice();
		Phone carlsPhone = new Phone(carl);

		// This phone: log in, then import the contacts from the Contacts tab
		app.launchToLogin();
		app.logIn("pbk15user", "phonebook4");
		app.waitFor("the main screen", app::onMainScreen);
		importFromTab(app);

		// Projection positions are read by index below: 0 raw id, 1 contact id, 2 account name, 3
		// source id.
		String[] raw = {RawContacts._ID, RawContacts.CONTACT_ID, RawContacts.ACCOUNT_NAME, RawContacts.SOURCE_ID};
		// Filtering on the package name as account type selects only the app's raw contacts; the
		// device's own entries never match.
		app.waitFor("the app's raw contact for Carl", () -> phone.rows(RawContacts.CONTENT_URI, raw, RawContacts.ACCOUNT_TYPE + " = ?", context.getPackageName()).size() == 1);
		String[] appContact = phone.rows(RawContacts.CONTENT_URI, raw, RawContacts.ACCOUNT_TYPE + " = ?", context.getPackageName()).get(0);
		// The account name is the logged-in user, and the source id is the username of the matched
		// app user.
		assertEquals(Arrays.asList("pbk15user", "carlr15"), Arrays.asList(appContact[2], appContact[3]));
		// Looks up the device raw contact by its id with no selection; index 1 is the contact it
		// was aggregated into.
		String carlContact = phone.rows(ContentUris.withAppendedId(RawContacts.CONTENT_URI, carlRaw), raw, null).get(0)[1];
		// An equal contact id means the provider merged the device's and the app's raw contacts
		// into one contact.
		assertEquals("one contact of the phone's and the app's raw contacts", carlContact, appContact[1]);
		// Positions are 0 data id and 1 MIME type; the ids of these rows are the targets of the
		// outside intents below.
		List<String[]> rows = phone.rows(Data.CONTENT_URI, new String[] {Data._ID, Data.MIMETYPE}, Data.RAW_CONTACT_ID + " = ?", appContact[0]);
		// The call row comes first and the chat row second; the intents below depend on this
		// order, reading index 0 as the call and index 1 as the chat.
		assertEquals(Arrays.asList(ProfileMimeTypes.MIME_TYPE_CALL_PROFILE, ProfileMimeTypes.MIME_TYPE_IM_PROFILE), Arrays.asList(rows.get(0)[1], rows.get(1)[1]));
		assertEquals("pbk15user", AccountManager.get(context).getAccountsByType(context.getPackageName())[0].name);
		// The sync adapter must be declared as a service answering the SyncAdapter action with its
		// metadata.
		assertTrue(context.getPackageManager().queryIntentServices(new Intent("android.content.SyncAdapter"), PackageManager.GET_META_DATA)
				.stream().anyMatch(s -> s.serviceInfo.name.equals(PrimoSyncService.class.getName())));
		// The tab must list both entries in this order.
		app.waitFor("Carl as an app user in the tab", () -> rows(app).equals(Arrays.asList("Carl Ray", "Ann Zane")));

		// The contacts app opens Carl's chat row
		app.openFromOutside(new Intent(Intent.ACTION_VIEW).setDataAndType(
				ContentUris.withAppendedId(Data.CONTENT_URI, Long.parseLong(rows.get(1)[0])), ProfileMimeTypes.MIME_TYPE_IM_PROFILE));
		// The chat fragment's tag is "ChatFragment" followed by the partner's username.
		app.waitFor("Carl's chat", () -> app.fragment("ChatFragmentcarlr15") != null);
		// and its call row
		app.openFromOutside(new Intent(Intent.ACTION_VIEW).setDataAndType(
				ContentUris.withAppendedId(Data.CONTENT_URI, Long.parseLong(rows.get(0)[0])), ProfileMimeTypes.MIME_TYPE_CALL_PROFILE));
		// The call row must start an outgoing call, which the other user's Phone receives as an
		// incoming call.
		app.waitFor("Carl's phone ringing", () -> carlsPhone.states.contains(Call.State.IncomingReceived));
	}

	/** A form POST to the stand-in server, as another phone of the account sends it; answers the body. */
	private String post(String path, String... fields) throws Exception {
		// Fields arrive as name and value pairs in order; an array of odd length throws on its
		// last name.
		FormBody.Builder form = new FormBody.Builder();
		for (int i = 0; i < fields.length; i += 2) {
			form.add(fields[i], fields[i + 1]);
		}
		Request request = new Request.Builder().url(app.server.baseUrl() + path).post(form.build()).build();
		// Runs the request synchronously and returns the body without checking the status code, so
		// an error page comes back as plain text.
		return new OkHttpClient().newCall(request).execute().body().string();
	}
}
