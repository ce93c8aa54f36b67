package com.ba.mobile.android.primo;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's Activity shadow finishes the activity on a back press; a device pops the fragment back
 * stack first. Tests whose user goes back from a screen use this shadow (@Config(shadows = ...)).
 */
@Implements(Activity.class)
public class RealBackPress extends ShadowActivity {

    @Implementation
    @Override
    protected void onBackPressed() {
        reflector(ActivityDirect.class, realActivity).onBackPressed();
    }

    @ForType(Activity.class)
    interface ActivityDirect {
        @Direct
        void onBackPressed();
    }
}
