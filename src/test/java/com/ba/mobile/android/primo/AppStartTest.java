/*
 * Checks that the first launch shows the tutorial and that a later launch goes straight to login.
 * Four taps through the tutorial reach the login/sign-up fragment and set the tutorial-presented
 * preference. The same AppDriver is launched a second time, so the second start sees that
 * preference. show() labels each first screen and saves a picture of it.
 */
package com.ba.mobile.android.primo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.primo.mobile.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the stand-in server, then the app as Android does: the manifest's Application, then the launcher
 * activity through the package's launcher intent. Prints what the first screen shows and saves it as
 * target/first-screen-SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void firstStartShowsTheTutorialWhichLeadsToLoginForLaterStarts() throws Exception {
		System.out.println("stand-in server: " + app.server.baseUrl());
		app.launch();
		assertEquals("tutorial", show());
		ViewGroup tutorial = app.view(R.id.tutorial_screen);
		// The tutorial view's last child is used as its next button. Four taps, each followed by
		// idle(), walk the pages through to the login fragment.
		View next = tutorial.getChildAt(tutorial.getChildCount() - 1);
		for (int page = 0; page < 4; page++) {
			next.performClick();
			app.idle();
		}
		assertNotNull(app.fragment("LoginSignUpFragment"));
		// This stored flag is what makes the second launch skip the tutorial.
		assertTrue(UserPreferences.getInstance().isTutorialPresented());

		app.launch();
		assertEquals("login", show());
	}

	private String show() throws Exception {
		View tutorial = app.activity.findViewById(R.id.tutorial_screen);
		// The tutorial wins only when its view exists and is shown. Otherwise the
		// LoginSignUpFragment tag decides, and anything else is "other", so a failed assertion
		// names the screen that appeared.
		String screen = tutorial != null && tutorial.isShown() ? "tutorial"
				: app.fragment("LoginSignUpFragment") != null ? "login" : "other";
		System.out.println("first screen: " + screen);
		app.picture("first-screen-" + screen);
		return screen;
	}
}
