package com.belmelio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.belmelio.datarewards.DataRewardsModule;
import com.belmelio.datarewards.activity.SplashActivity;
import com.belmelio.lockscreen.LockScreenModule;
import com.belmelio.lockscreen.SettingsActivity;
import com.belmelio.zero.activities.PrepareVpnActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** The first screen of each SDK flow starts from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class SdkScreensTest {

	@Test
	public void lockScreenSettingsShowTheirPreferences() {
		LockScreenModule.init(RuntimeEnvironment.getApplication(), "app-uuid", false);
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertFalse(activity.isFinishing());
		assertNotNull(activity.findPreference("enablePin"));
	}

	@Test
	public void dataRewardsSplashWaitsForTheSdk() {
		DataRewardsModule.init(RuntimeEnvironment.getApplication(), false);
		DataRewardsModule.init("app-uuid", null, null, null, null, false, false, null);
		SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertFalse(activity.isFinishing());
		assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void zeroPrepareScreenAsksForTheVpnFirst() {
		Activity activity = Robolectric.buildActivity(PrepareVpnActivity.class, new Intent()).setup().get();
		assertNull(Shadows.shadowOf(activity).getNextStartedService());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
