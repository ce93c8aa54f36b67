/*
 * Checks the two-way contact sync. The first import uploads the whole phone book, the server marks
 * the contact who has an account, and later changes on the phone reach the server as separate add,
 * update and remove calls. Changes made on the phone while the app runs are picked up only after a
 * sign-out and login, and later after a restart. names reads the server's book as sorted full
 * names, and co finds an entry's contact id by first name, so ids can be compared before and after
 * a change.
 */
package com.ba.mobile.android.primo;

import static com.ba.mobile.android.primo.ContactsImportTest.rows;
import static com.ba.mobile.android.primo.ContactsImportTest.signUpAndImport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.primo.mobile.android.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.phone.PhoneBook;
import standin.server.Account;

@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void theServerMarksAppUsersAndGetsEachLaterChange() throws Exception {
		Account bob = app.server.state.createAccount("bobst15", "secret15");
		bob.profile.put("first_name", "Bob");
		bob.profile.put("last_name", "Stone");
		bob.profile.put("msisdn", "14155550123");
		PhoneBook phone = new PhoneBook();
		// add returns an id that is kept for the later rename and remove.
		long ann = phone.add("Ann", "Zane", "+14155550121");
		phone.add("Bob", "Stone", "+14155550123");
		long cleo = phone.add("Cleo", "Adams", "+14155550125");
		Application context = RuntimeEnvironment.getApplication();
		shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);

		app.launchToLogin();
		signUpAndImport(app, "sync15user", "phonebook3", "sync15@example.org");
		Account me = app.server.state.byUsername("sync15user");
		app.waitFor("the upload", () -> app.server.contacts.book(me).size() == 3);
		assertEquals(Arrays.asList("Ann Zane", "Bob Stone", "Cleo Adams"), names(me));
		// The ids are taken right after the upload, so later checks can show that Ann keeps hers
		// when renamed and that Cleo's is the one removed.
		String cleoCo = co(me, "Cleo");
		String annCo = co(me, "Ann");

		app.waitFor("the main screen", app::onMainScreen);
		((TabLayout) app.view(R.id.tab_layout)).getTabAt(3).select();
		// App users come first, so Bob leads even though Ann sorts before him by first name. His
		// row has no invite button and shows a status instead.
		app.waitFor("Bob as an app user, in one row", () -> app.deliverPushes() && rows(app).equals(Arrays.asList("Bob Stone", "Ann Zane", "Cleo Adams"))
				&& row("Bob Stone").findViewById(R.id.invite_contact_btn).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, row("Bob Stone").findViewById(R.id.status).getVisibility());
		assertEquals(View.VISIBLE, row("Ann Zane").findViewById(R.id.invite_contact_btn).getVisibility());
		assertEquals("bobst15", app.server.lastCall("RetrieveContactInfo").param("contact_login_name"));

		// On the phone: Ann is renamed, Dora added, Cleo removed; the next sync follows the next login
		phone.rename(ann, "Anne", "Zane");
		phone.add("Dora", "Kent", "+14155550127");
		phone.remove(cleo);
		app.click(R.id.my_account_button);
		app.waitFor("my account", () -> app.fragment("MyAccountFragment") != null);
		app.click(R.id.profile_layout);
		app.waitFor("the profile", () -> app.fragment("ProfileFragment") != null);
		app.click(R.id.sign_out_layout);
		app.waitFor("the login screen", () -> app.fragment("LoginSignUpFragment") != null);
		// Signing out and back in is what brings the next sync here.
		app.logIn("sync15user", "phonebook3");
		app.waitFor("the main screen", app::onMainScreen);

		app.waitFor("the changes on the server", () -> names(me).equals(Arrays.asList("Anne Zane", "Bob Stone", "Dora Kent")));
		assertEquals(annCo, co(me, "Anne"));
		// The added contact goes as a JSON object whose fn field holds the first name.
		assertEquals("Dora", JsonParser.parseString(app.server.lastCall("AddAddressBookContact").param("contact")).getAsJsonObject().get("fn").getAsString());
		// contact_ids is checked with contains, so it may hold other ids besides Cleo's.
		assertTrue(app.server.lastCall("RemoveAddressBookContacts").param("contact_ids").contains(cleoCo));
		((TabLayout) app.view(R.id.tab_layout)).getTabAt(3).select();
		app.waitFor("the new list", () -> rows(app).equals(Arrays.asList("Bob Stone", "Anne Zane", "Dora Kent")));

		// Anne, changed on the server by the last sync, is deleted from the phone: the next start removes her there
		phone.remove(ann);
		// A restart, not a new login, is enough for this removal to reach the server.
		app.restart();
		app.waitFor("Anne removed on the server", () -> names(me).equals(Arrays.asList("Bob Stone", "Dora Kent")));
	}

	/**
	 * Builds the row of the named contact. The name must be in the list, or indexOf gives -1.
	 */
	private View row(String name) {
		ListView list = app.view(R.id.user_listview);
		return list.getAdapter().getView(rows(app).indexOf(name), null, list);
	}

	/** The contact id (co) under which the account's address book on the server holds a first name. */
	private String co(Account account, String firstName) {
		for (Map.Entry<String, JsonObject> entry : app.server.contacts.book(account).entrySet()) {
			if (firstName.equals(entry.getValue().get("fn").getAsString())) {
				return entry.getKey();
			}
		}
		return null;
	}

	/** The names in the account's address book on the server, sorted. */
	private List<String> names(Account account) {
		List<String> names = new ArrayList<>();
		for (Map.Entry<String, JsonObject> entry : app.server.contacts.book(account).entrySet()) {
			names.add(entry.getValue().get("fn").getAsString() + " " + entry.getValue().get("ln").getAsString());
		}
		// Sorting in natural order lets the lists compare equal whatever order the server's map
		// holds.
		names.sort(null);
		return names;
	}
}
