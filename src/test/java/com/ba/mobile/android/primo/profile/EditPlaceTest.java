/*
 * Covers picking a birthplace and a place of residence from place suggestions. Both are edited in
 * the same fragment, opened from two rows of the profile. pick() types a prefix, waits for an
 * exact number of suggestions, chooses the first one and saves it. The test checks the city,
 * country and display strings the server stores. After a restart the birthplace is still shown,
 * which shows it is read back from the server.
 */
package com.ba.mobile.android.primo.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.AutoCompleteTextView;

import com.ba.mobile.android.primo.AppDriver;
import com.primo.mobile.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.Account;

@RunWith(RobolectricTestRunner.class)
public class EditPlaceTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void birthplaceAndResidenceArePickedFromThePlaceSuggestionsAndKept() {
		Account account = app.logInAsNewUser("i11places", "places123");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Nav.fromMyAccount(app, R.id.profile_layout, "ProfileFragment");

		Nav.open(app, R.id.birthplace_layout, "EditBirthPlaceFragment");
		app.type(R.id.edit_place_editTextLocation, "Li");
		pause(2500);
		// Two letters and a 2.5-second wait still leave the field without a suggestion adapter,
		// and Save stays disabled without a picked place.
		assertNull(((AutoCompleteTextView) app.view(R.id.edit_place_editTextLocation)).getAdapter());
		assertFalse(app.view(R.id.edit_place_btn_save).isEnabled());
		// "Spring" must yield two suggestions, and the first is saved as Springfield, Illinois.
		pick("Spring", 2);
		assertEquals("Springfield", account.profile.get("home_city"));
		assertEquals("US", account.profile.get("home_country"));
		assertEquals("Springfield, Illinois, United States", account.profile.get("from_location_string"));

		// The residence row opens the same fragment but saves to the city and residence fields.
		Nav.open(app, R.id.currently_residing, "EditBirthPlaceFragment");
		pick("Lisb", 1);
		assertEquals("Lisbon", account.profile.get("city"));
		assertEquals("Lisbon, Portugal", account.profile.get("residence_location_string"));

		app.restart();
		Nav.fromMyAccount(app, R.id.profile_layout, "ProfileFragment");
		Nav.open(app, R.id.birthplace_layout, "EditBirthPlaceFragment");
		// After the restart the birthplace comes back from the server, not from the earlier
		// screen.
		assertEquals("Springfield, Illinois, United States", app.text(R.id.edit_place_textView));
	}

	/** Types a part of a place's name, waits for the suggestions, picks the first and saves it. */
	private void pick(String typed, int suggestions) {
		AutoCompleteTextView field = app.view(R.id.edit_place_editTextLocation);
		app.type(R.id.edit_place_editTextLocation, typed);
		// Waiting for an exact count keeps an adapter left over from earlier text from passing for
		// the new suggestions.
		app.waitFor("the suggestions", () -> field.getAdapter() != null && field.getAdapter().getCount() == suggestions);
		// The listener is called directly for position 0, with no views, which picks the first
		// suggestion.
		field.getOnItemClickListener().onItemClick(null, null, 0, 0);
		app.click(R.id.edit_place_btn_save);
		// Returning to the profile fragment marks the save as finished.
		app.waitFor("the profile", () -> "ProfileFragment".equals(Nav.top(app)));
	}

	private void pause(long ms) {
		// A deadline checked through waitFor is used instead of sleeping, so the wait goes through
		// the same polling as the rest of the test.
		long end = System.currentTimeMillis() + ms;
		app.waitFor("a pause", () -> System.currentTimeMillis() > end);
	}
}
