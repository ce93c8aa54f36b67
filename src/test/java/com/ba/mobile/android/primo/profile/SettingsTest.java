/*
 * Changes three settings that live on the phone and checks them in UserPreferences: mobile data
 * voice, contact sorting by last name through its dialog, and echo calibration. Calibration is
 * confirmed, then the test waits for its finished dialog. The SetPinlessAccountFields call
 * recorded on arrival is compared by identity at the end, so any new call of that kind during the
 * test fails it.
 */
package com.ba.mobile.android.primo.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.AlertDialog;
import android.app.Fragment;
import android.widget.TextView;

import com.ba.mobile.android.primo.AppDriver;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.primo.mobile.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void settingsAreKeptOnThePhoneAndEchoCalibrationRunsThroughTheCallEngine() {
		app.logInAsNewUser("i11settings", "settings1");
		Nav.fromMyAccount(app, R.id.settings_layout, "SettingsFragment");
		// Taken before any setting changes, as the reference for the final assertSame.
		Object fieldsCall = app.server.lastCall("SetPinlessAccountFields");

		app.tapPreference("mobile_data_voice");
		assertFalse(UserPreferences.getInstance().isMobileDataVoice());

		app.tapPreference("contacts_sort");
		// Both clicks go to the latest dialog, which is the sort dialog opened by the tap above.
		ShadowDialog.getLatestDialog().findViewById(R.id.last_name_radioBtn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_done).performClick();
		assertEquals("byLastName", UserPreferences.getInstance().getContactOrderSortType());

		app.tapPreference("echo_calibration");
		// The calibration asks for confirmation first; the custom finished dialog appears only
		// after it runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.waitFor("the calibration's end", () -> app.fragment("CustomDialogFragment") != null);
		Fragment done = app.fragment("CustomDialogFragment");
		assertEquals("Echo calibration finished", ((TextView) done.getView().findViewById(R.id.custom_txt_1)).getText().toString());
		assertEquals(1, UserPreferences.getInstance().getLinphoneEchoCalibration());
		assertSame("the settings stay on the phone", fieldsCall, app.server.lastCall("SetPinlessAccountFields"));
	}
}
