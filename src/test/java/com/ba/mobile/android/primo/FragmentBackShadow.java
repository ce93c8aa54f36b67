/*
 * Makes the back key pop an activity's fragment back stack before it finishes the activity, for
 * every Activity in Robolectric tests.
 */
package com.ba.mobile.android.primo;

import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric's Activity shadow answers the back key with finish(); Android's Activity first pops the
 * activity's fragment back stack, which the app's screens rely on. Registered in robolectric.properties.
 */
@Implements(Activity.class)
public class FragmentBackShadow extends ShadowActivity {

	@Implementation
	@Override
	protected void onBackPressed() {
		FragmentManager fragments = realActivity.getFragmentManager();
		// A manager whose state is already saved is not asked to pop, since Android's
		// FragmentManager refuses that. An empty stack also falls through to the usual finish.
		if (!fragments.isStateSaved() && fragments.popBackStackImmediate()) {
			return;
		}
		super.onBackPressed();
	}
}
