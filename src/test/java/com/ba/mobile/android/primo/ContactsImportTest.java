/*
 * Checks the contact import that follows sign-up, and holds the helpers the other contact tests
 * share. The app asks for the contacts permission with request code 139. The test grants it on the
 * shadow application and calls onRequestPermissionsResult itself, because a test run has no system
 * dialog to answer. The Contacts tab is then read row by row through its adapter, re-sorted
 * through the settings, and the upload of the phone book to the server is checked.
 */
package com.ba.mobile.android.primo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.primo.mobile.android.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.phone.PhoneBook;
import standin.server.Account;

@RunWith(RobolectricTestRunner.class)
public class ContactsImportTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void grantingTheImportListsThePhoneBookSortedAsTheSettingsSay() throws Exception {
		PhoneBook phone = new PhoneBook();
		phone.add("Cleo", "Adams", "+14155550101");
		phone.add("Ann", "Zane", "+14155550102");
		phone.add("Bea", "Young", "+14155550103");
		Application context = RuntimeEnvironment.getApplication();
		// READ_PHONE_STATE is granted before launch, while READ_CONTACTS is granted only after the
		// app asks for it, so the request can be seen first.
		shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);

		app.launchToLogin();
		app.signUp("imp15user", "phonebook1", "imp15@example.org");
		app.waitFor("the import-contacts step", () -> app.fragment("ImportContactsFragment") != null);
		app.click(R.id.btn_import);
		assertEquals(139, shadowOf(app.activity).getLastRequestedPermission().requestCode);
		shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS);
		app.activity.onRequestPermissionsResult(139, new String[] {Manifest.permission.READ_CONTACTS}, new int[] {PackageManager.PERMISSION_GRANTED});

		app.waitFor("the main screen", app::onMainScreen);
		((TabLayout) app.view(R.id.tab_layout)).getTabAt(3).select();
		app.waitFor("the three contacts in the tab", () -> rows(app).size() == 3);
		// By default the list is sorted by first name (Ann, Bea, Cleo), and the first row still
		// shows an invite button.
		assertEquals(Arrays.asList("Ann Zane", "Bea Young", "Cleo Adams"), rows(app));
		ListView list = app.view(R.id.user_listview);
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.invite_contact_btn).getVisibility());
		// Sign-up also adds a system account of the app's package type, named after the user.
		assertEquals("imp15user", AccountManager.get(context).getAccountsByType(context.getPackageName())[0].name);

		// Settings → sort contacts → by last name
		app.pressSetting("contacts_sort");
		Dialog sort = ShadowDialog.getLatestDialog();
		sort.findViewById(R.id.last_name_radioBtn).performClick();
		sort.findViewById(R.id.btn_done).performClick();
		app.activity.onBackPressed();
		// Two back presses leave the settings for the main screen, where the tab is selected again
		// to show the new order.
		app.activity.onBackPressed();
		app.waitFor("the main screen", app::onMainScreen);
		((TabLayout) app.view(R.id.tab_layout)).getTabAt(3).select();
		// Sorted by last name, the order turns around: Adams, Young, Zane.
		app.waitFor("the last-name order", () -> rows(app).equals(Arrays.asList("Cleo Adams", "Bea Young", "Ann Zane")));

		Account account = app.server.state.byUsername("imp15user");
		app.waitFor("the upload", () -> app.server.contacts.book(account).size() == 3);
		// The first upload replaces the whole book on the server, marked by overwrite set to "1".
		assertEquals("1", app.server.lastCall("SendAddressBookContacts").param("overwrite"));
	}

	/** Signs up, and at the import-contacts step that follows imports the phone book, granting the permission. */
	static void signUpAndImport(AppDriver app, String username, String password, String email) {
		app.signUp(username, password, email);
		app.waitFor("the import-contacts step", () -> app.fragment("ImportContactsFragment") != null);
		app.click(R.id.btn_import);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		// Unlike the test above, this helper does not check the request code; it relies on the
		// button having asked with 139.
		app.activity.onRequestPermissionsResult(139, new String[] {Manifest.permission.READ_CONTACTS}, new int[] {PackageManager.PERMISSION_GRANTED});
	}

	/** On the Contacts tab, presses the import button and grants the contacts permission that it asks for. */
	static void importFromTab(AppDriver app) {
		app.tab(3);
		((View) app.view(R.id.user_listview).getParent().getParent()).findViewById(R.id.empty_button).performClick();
		// Lets the button's permission request be made before the grant and the result that answer
		// it.
		app.idle();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		app.activity.onRequestPermissionsResult(139, new String[] {Manifest.permission.READ_CONTACTS}, new int[] {PackageManager.PERMISSION_GRANTED});
	}

	/** The names the Contacts tab shows, top to bottom. */
	static List<String> rows(AppDriver app) {
		ListView list = app.view(R.id.user_listview);
		List<String> names = new ArrayList<>();
		// The adapter check returns an empty list while the tab has no adapter yet, so a waitFor
		// can poll this. Every row's view is built from the adapter, so rows off screen are read
		// too.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.contact_name)).getText().toString());
		}
		return names;
	}
}
