/*
 * Checks that skipping the import leaves the Contacts tab empty, with its empty section and import
 * button shown and nothing uploaded. It then checks that the tab's own button runs the same
 * permission flow and fills and uploads the list. With the list filled, the search box filters it
 * locally: a query matches part of a name or of a number, and an empty query restores the full
 * list.
 */
package com.ba.mobile.android.primo;

import static com.ba.mobile.android.primo.ContactsImportTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.primo.mobile.android.app.R;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.phone.PhoneBook;
import standin.server.Account;

@RunWith(RobolectricTestRunner.class)
public class ContactsSearchTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void skippedImportLeavesTheTabEmptyUntilItsButtonAndTheSearchBoxNarrowsTheList() throws Exception {
		PhoneBook phone = new PhoneBook();
		phone.add("Cleo", "Adams", "+14155550111");
		phone.add("Ann", "Zane", "+14155550112");
		phone.add("Bea", "Young", "+14155550113");
		Application context = RuntimeEnvironment.getApplication();
		shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);

		app.launchToLogin();
		app.signUp("srch15user", "phonebook2", "srch15@example.org");
		app.waitFor("the import-contacts step", () -> app.fragment("ImportContactsFragment") != null);
		app.click(R.id.txt_skip);
		app.waitFor("the main screen", app::onMainScreen);
		((TabLayout) app.view(R.id.tab_layout)).getTabAt(3).select();
		app.idle();
		assertEquals(Collections.emptyList(), rows(app));
		assertEquals(View.VISIBLE, tab(R.id.empty_section).getVisibility());
		assertEquals(View.VISIBLE, tab(R.id.layout_empty_button).getVisibility());
		Account account = app.server.state.byUsername("srch15user");
		assertTrue(app.server.contacts.book(account).isEmpty());

		tab(R.id.empty_button).performClick();
		app.idle();
		assertEquals(139, shadowOf(app.activity).getLastRequestedPermission().requestCode);
		shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS);
		app.activity.onRequestPermissionsResult(139, new String[] {Manifest.permission.READ_CONTACTS}, new int[] {PackageManager.PERMISSION_GRANTED});
		app.waitFor("the three contacts in the tab", () -> rows(app).size() == 3);
		// Once contacts exist, the layout holding the import button is gone.
		assertEquals(View.GONE, tab(R.id.layout_empty_button).getVisibility());
		app.waitFor("the upload", () -> app.server.contacts.book(account).size() == 3);

		SearchView search = tab(R.id.menu_search);
		search.setIconified(false);
		// With submit false, the query only filters. "an" matches Ann Zane only, not Bea Young or
		// Cleo Adams.
		search.setQuery("an", false);
		app.idle();
		assertEquals(Arrays.asList("Ann Zane"), rows(app));
		// "0113" matches the tail of Bea's number, so numbers are searched as well as names.
		search.setQuery("0113", false);
		app.idle();
		assertEquals(Arrays.asList("Bea Young"), rows(app));
		search.setQuery("", false);
		app.idle();
		assertEquals(Arrays.asList("Ann Zane", "Bea Young", "Cleo Adams"), rows(app));
	}

	/** A view of the Contacts tab (the other tabs use some of the same ids). */
	@SuppressWarnings("unchecked")
	private <T extends View> T tab(int id) {
		// The list's grandparent is the tab's root; searching from there keeps an id from matching
		// a view in another tab. The cast is unchecked, so a wrong type fails where the caller
		// assigns the result.
		View root = (View) app.view(R.id.user_listview).getParent().getParent();
		return (T) root.findViewById(id);
	}
}
