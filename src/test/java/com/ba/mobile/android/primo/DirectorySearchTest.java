/*
 * Checks the user directory search from the Contacts tab. A submitted query of two letters is
 * refused in the app with a toast and never sent, while a longer one goes to SearchUserDirectory
 * and lists the matching account. Tapping that row opens a profile fragment, tagged "am" plus the
 * username, which is filled from RetrievePublicInfo and offers to add the contact. The accounts
 * are created on the server before launch, with names and numbers in their profiles.
 */
package com.ba.mobile.android.primo;

import static com.ba.mobile.android.primo.ContactsImportTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.primo.mobile.android.app.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.Account;
import standin.server.Req;

@RunWith(RobolectricTestRunner.class)
public class DirectorySearchTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void aSubmittedSearchFindsAccountsByNameAndOpensTheirProfile() {
		account("dirbob15", "Bob", "Stone", "14155550131");
		account("dircarl15", "Carl", "Ray", "14155550132");
		app.launchToLogin();
		app.signUp("dir15user", "directory1", "dir15@example.org");
		app.waitFor("the import-contacts step", () -> app.fragment("ImportContactsFragment") != null);
		app.click(R.id.txt_skip);
		app.waitFor("the main screen", app::onMainScreen);
		((TabLayout) app.view(R.id.tab_layout)).getTabAt(3).select();
		app.idle();

		SearchView search = (SearchView) ((View) app.view(R.id.user_listview).getParent().getParent()).findViewById(R.id.menu_search);
		search.setIconified(false);
		// Submitting with true is what sends a query to the directory, and a two-letter query is
		// stopped in the app.
		search.setQuery("ra", true);
		app.idle();
		assertEquals(app.activity.getString(R.string.api_err_search_term_value_too_short), app.toast());
		assertNull(app.server.lastCall("SearchUserDirectory"));

		search.setQuery("stone", true);
		// The lowercase "stone" matches Bob by his last name, and Carl Ray is not listed.
		app.waitFor("the directory's answer", () -> rows(app).equals(Arrays.asList("Bob Stone")));
		Req call = app.server.lastCall("SearchUserDirectory");
		assertEquals(Arrays.asList("stone", "10", "1"), Arrays.asList(call.param("search_term"), call.param("page_size"), call.param("page_ord")));

		ListView list = app.view(R.id.user_listview);
		list.getAdapter().getView(0, null, list).findViewById(R.id.item_contact_row).performClick();
		app.waitFor("the profile", () -> app.fragment("amdirbob15") != null);
		View profile = app.fragment("amdirbob15").getView();
		// The username field fills only after the public info arrives, so it is awaited before the
		// other fields are read.
		app.waitFor("the public info", () -> "dirbob15".equals(text(profile, R.id.textView_contact_primo_username_data)));
		assertEquals("Bob Stone", text(profile, R.id.primo_user_name));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.add_contact_btn).getVisibility());
		assertEquals("dirbob15", app.server.lastCall("RetrievePublicInfo").param("search_username"));
	}

	/**
	 * Reads a TextView's text by id under a view. The cast fails if the id names another type of
	 * view.
	 */
	static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Gives every account the same password and puts the name and number in its profile before the
	 * app launches.
	 */
	private void account(String username, String first, String last, String msisdn) {
		Account account = app.server.state.createAccount(username, "secret16");
		account.profile.put("first_name", first);
		account.profile.put("last_name", last);
		account.profile.put("msisdn", msisdn);
	}
}
