package com.ba.mobile.android.primo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.ba.mobile.android.primo.activity.UserActionActivity;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.primo.mobile.android.app.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as Android does: the manifest's Application, then the launcher activity through the
 * package's launcher intent. Prints what the first screen shows and saves it as target/first-screen-SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

	@Test
	public void firstStartShowsTheTutorialWhichLeadsToLoginForLaterStarts() throws Exception {
		UserActionActivity activity = Robolectric.buildActivity(UserActionActivity.class, launchIntent()).setup().get();
		assertEquals("tutorial", show(activity));
		ViewGroup tutorial = (ViewGroup) activity.findViewById(R.id.tutorial_screen);
		View next = tutorial.getChildAt(tutorial.getChildCount() - 1);
		for (int page = 0; page < 4; page++) {
			next.performClick();
			ShadowLooper.idleMainLooper();
		}
		assertNotNull(activity.getFragmentManager().findFragmentByTag("LoginSignUpFragment"));
		assertTrue(UserPreferences.getInstance().isTutorialPresented());

		assertEquals("login", show(Robolectric.buildActivity(UserActionActivity.class, launchIntent()).setup().get()));
	}

	private static Intent launchIntent() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof PrimoApplication);
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	private static String show(UserActionActivity activity) throws Exception {
		ShadowLooper.idleMainLooper();
		assertFalse(activity.isFinishing());
		View tutorial = activity.findViewById(R.id.tutorial_screen);
		String screen = tutorial != null && tutorial.isShown() ? "tutorial"
				: activity.getFragmentManager().findFragmentByTag("LoginSignUpFragment") != null ? "login" : "other";
		System.out.println("first screen: " + screen);
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/first-screen-" + screen + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + png.getAbsolutePath());
		return screen;
	}
}
