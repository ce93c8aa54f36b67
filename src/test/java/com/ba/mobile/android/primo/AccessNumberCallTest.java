/*
 * Robolectric test that a voice call from a phone contact's profile goes out through the system
 * dialer using the dialing rules' access number. It seeds a phone-book contact and registers a
 * dialer activity for tel: ACTION_CALL intents. It then creates and logs in an account with its
 * own msisdn, turns on the dialing_rules setting, imports contacts, and taps voice call on the
 * contact's profile. The assertions check that the easy-dial request carried the contact's number,
 * that the dial URI is the access number, a comma, the destination and #, and that the progress
 * bar is gone.
 */
package com.ba.mobile.android.primo;

import static com.ba.mobile.android.primo.ContactsImportTest.importFromTab;
import static com.ba.mobile.android.primo.ContactsImportTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;

import com.primo.mobile.android.app.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.phone.PhoneBook;
import standin.server.Account;

@RunWith(RobolectricTestRunner.class)
public class AccessNumberCallTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void aPhoneContactsVoiceCallDialsThroughTheDialingRulesAccessNumberAsTheDecryptedOneCountsAsNoNumber() throws Exception {
		PhoneBook phone = new PhoneBook();
		phone.add("Ann", "Moss", "+14155550161");
		Application context = RuntimeEnvironment.getApplication();
		Phone.prepareDevice();
		ComponentName dialer = new ComponentName("org.example.dialer", "org.example.dialer.Call");
		// Registering a dialer that matches tel: ACTION_CALL lets the package manager resolve the
		// app's call intent inside Robolectric.
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(dialer);
		IntentFilter call = new IntentFilter(Intent.ACTION_CALL);
		call.addCategory(Intent.CATEGORY_DEFAULT);
		call.addDataScheme("tel");
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(dialer, call);
		Account me = app.server.state.createAccount("acn14user", "access14");
		me.profile.put("msisdn", "14155550160");
		app.launchToLogin();
		app.logIn("acn14user", "access14");
		app.waitFor("the main screen", app::onMainScreen);

		// Settings → call type override on: contact profiles offer the call over the phone network
		app.pressSetting("dialing_rules");
		// The two back presses leave Settings and My account and return to the main screen.
		app.activity.onBackPressed();
		app.activity.onBackPressed();
		app.waitFor("the main screen", app::onMainScreen);

		// Contacts tab → import the phone book
		importFromTab(app);
		app.waitFor("the contact", () -> rows(app).equals(Arrays.asList("Ann Moss")));

		View ann = profile(0);
		// Clears earlier recorded activity starts, so the next one polled is the call intent.
		shadowOf(context).clearNextStartedActivities();
		ann.findViewById(R.id.call_with_voice_layout).performClick();
		Intent[] dial = new Intent[1];
		// The one-element array lets the lambda pass the intent it polled out to the assertions
		// below.
		app.waitFor("the phone's dialer", () -> (dial[0] = shadowOf(context).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_CALL, dial[0].getAction());
		// The server's easy-dial answer is fetched and decrypted, but PhoneNumbers' hidden patterns ("") count
		// every string as no number, so the call goes through the access number of the dialing rules.
		assertEquals("+14155550161", app.server.lastCall("GetEasyDialAccessNumber").param("destination_msisdn"));
		String accessNumber = app.server.calls.accessNumbers.get("US").get(0);
		// Checks that the two number pools differ, so the dial URI assertion can tell which number
		// was used.
		assertNotEquals(app.server.calls.easyDialNumbers.get("US").get(0), accessNumber);
		// For an access number X the expected data is tel:X,14155550161#, with the destination
		// written without its plus sign after the comma.
		assertEquals("tel:" + accessNumber + ",14155550161#", dial[0].getData().toString());
		assertEquals(View.GONE, ann.findViewById(R.id.progress_bar).getVisibility());
	}

	/** Opens the profile of the Contacts tab's row at this position. */
	private View profile(int position) {
		// Tab 3 is the Contacts tab here. The row is built straight from the adapter rather than
		// read from the laid-out list, and its icon is clicked to open the profile.
		app.tab(3);
		ListView list = app.view(R.id.user_listview);
		list.getAdapter().getView(position, null, list).findViewById(R.id.iconPrimo).performClick();
		app.idle();
		// The profile is whichever fragment is in the container once the looper has idled.
		return app.activity.getFragmentManager().findFragmentById(R.id.container).getView();
	}
}
