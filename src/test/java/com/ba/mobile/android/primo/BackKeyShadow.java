package com.ba.mobile.android.primo;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Back as Android handles it (Activity.onBackPressed pops the fragment back stack, else finishes) instead of
 * Robolectric's ShadowActivity, which only finishes the activity. For tests that leave a screen with the back key.
 */
@Implements(Activity.class)
public class BackKeyShadow extends ShadowActivity {

    @ForType(Activity.class)
    interface RealActivity {
        @Direct
        void onBackPressed();
    }

    @Implementation
    @Override
    protected void onBackPressed() {
        reflector(RealActivity.class, realActivity).onBackPressed();
    }
}
