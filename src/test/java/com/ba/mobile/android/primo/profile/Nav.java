/*
 * Every helper drives the main activity's container, then polls top until the container's fragment
 * has the wanted tag, so callers can use the new screen at once. fromMyAccount simply chains two
 * calls to open.
 */
package com.ba.mobile.android.primo.profile;

import android.app.Fragment;

import com.ba.mobile.android.primo.AppDriver;
import com.primo.mobile.android.app.R;

/** Moving between the screens that the main screen's container shows. */
final class Nav {

	private Nav() {
	}

	/** The tag of the screen in the container, or null. */
	static String top(AppDriver app) {
		Fragment top = app.activity.getFragmentManager().findFragmentById(R.id.container);
		// Returns null while the container is empty, so the tag.equals(top(app)) checks in the
		// waits read false instead of throwing.
		return top == null ? null : top.getTag();
	}

	/** Taps a row or button and waits until its screen is on top. */
	static void open(AppDriver app, int id, String tag) {
		app.click(id);
		app.waitFor(tag, () -> tag.equals(top(app)));
	}

	/** From the main screen: Home → My account → the given row's screen. */
	static void fromMyAccount(AppDriver app, int row, String tag) {
		open(app, R.id.my_account_button, "MyAccountFragment");
		open(app, row, tag);
	}

	/** The back key, then waits until the given screen is on top. */
	static void back(AppDriver app, String tag) {
		app.activity.onBackPressed();
		app.waitFor(tag, () -> tag.equals(top(app)));
	}
}
